/*
 * Binds a caller-supplied list of Coupon models to rows of item_wallet_coupon, filling a title and
 * one info line per coupon. The list is kept by reference, not copied, so after changing it the
 * caller has to call the adapter's notify methods. getItemCount reads the list's size on each
 * call.
 */
package ly.warp.sdk.views.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import ly.warp.sdk.R;
import ly.warp.sdk.io.models.Coupon;

/**
 * Lists the user's coupons: each one's name, then its code and the day it expires.
 */
public class ActiveCouponAdapter extends RecyclerView.Adapter<ActiveCouponAdapter.CouponViewHolder> {

    private final List<Coupon> mCoupons;

    public ActiveCouponAdapter(List<Coupon> coupons) {
        mCoupons = coupons;
    }

    @NonNull
    @Override
    public CouponViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new CouponViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_wallet_coupon, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull CouponViewHolder holder, int position) {
        Coupon coupon = mCoupons.get(position);
        holder.tvTitle.setText(coupon.getName());
        String info = holder.itemView.getContext().getString(R.string.lbl_wallet_coupon_code, coupon.getCoupon());
        // The expiry part is added only when the coupon has an expiration date. Without one, the
        // info line is the code label alone, with no trailing separator.
        if (coupon.getExpirationDate() != null) {
            // Formats a two-digit day, two-digit month and four-digit year in the default locale.
            // A new formatter is made on each bind because SimpleDateFormat keeps internal state.
            String date = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(coupon.getExpirationDate());
            info += " · " + holder.itemView.getContext().getString(R.string.lbl_wallet_coupon_expires, date);
        }
        holder.tvInfo.setText(info);
    }

    @Override
    public int getItemCount() {
        return mCoupons.size();
    }

    /** One row of item_wallet_coupon, which both coupon adapters show. */
    public static class CouponViewHolder extends RecyclerView.ViewHolder {
        /**
         * Package-private fields, which both adapters in this package read directly.
         */
        final TextView tvTitle, tvInfo;

        public CouponViewHolder(View view) {
            super(view);
            tvTitle = view.findViewById(R.id.tv_coupon_title);
            tvInfo = view.findViewById(R.id.tv_coupon_info);
        }
    }
}
