/*
 * Shows a caller-supplied list of UnifiedCoupon models using ActiveCouponAdapter's holder and row
 * layout, so both lists look alike. The list is held by reference, so changes to it need the
 * adapter's notify calls.
 */
package ly.warp.sdk.views.adapters;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ly.warp.sdk.R;
import ly.warp.sdk.io.models.UnifiedCoupon;
import ly.warp.sdk.views.adapters.ActiveCouponAdapter.CouponViewHolder;

/**
 * Lists unified (market) coupons: each one's barcode, then its final price.
 */
public class MarketCouponAdapter extends RecyclerView.Adapter<CouponViewHolder> {

    private final List<UnifiedCoupon> mCoupons;

    public MarketCouponAdapter(List<UnifiedCoupon> coupons) {
        mCoupons = coupons;
    }

    @NonNull
    @Override
    public CouponViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new CouponViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_wallet_coupon, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull CouponViewHolder holder, int position) {
        UnifiedCoupon coupon = mCoupons.get(position);
        // The title reuses the coupon-code label with the barcode, and the info line shows the
        // final price through its own label. Neither value is checked for null before formatting.
        holder.tvTitle.setText(holder.itemView.getContext().getString(R.string.lbl_wallet_coupon_code, coupon.getBarcode()));
        holder.tvInfo.setText(holder.itemView.getContext().getString(R.string.lbl_wallet_coupon_price, coupon.getFinalPrice()));
    }

    @Override
    public int getItemCount() {
        return mCoupons.size();
    }
}
