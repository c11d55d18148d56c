package ly.warp.sdk.activities;

import android.app.Activity;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import ly.warp.sdk.R;
import ly.warp.sdk.io.models.Coupon;
import ly.warp.sdk.utils.WarplyManagerHelper;

/**
 * A screen the wallet opens to list coupons: a back control, its title and the list.
 */
abstract class WalletCouponsActivity extends Activity {

    /**
     * Sets the content view itself, so a subclass calls this after super.onCreate and needs no
     * layout of its own. The title is a string resource id.
     */
    void showCoupons(int title, RecyclerView.Adapter<?> adapter) {
        setContentView(R.layout.activity_wallet_coupons);
        findViewById(R.id.iv_back).setOnClickListener(v -> onBackPressed());
        ((TextView) findViewById(R.id.tv_coupons_title)).setText(title);
        RecyclerView recyclerView = findViewById(R.id.rv_coupons);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }

    /** The user's coupons that are active (status 1), or, with active false, those that are not. */
    static ArrayList<Coupon> userCoupons(boolean active) {
        ArrayList<Coupon> coupons = new ArrayList<>();
        if (WarplyManagerHelper.getCouponList() != null) {
            for (Coupon coupon : WarplyManagerHelper.getCouponList()) {
                // Comparing the test with active serves both screens: true keeps status 1, false
                // keeps every other status, including 0 for a missing one.
                if ((coupon.getStatus() == 1) == active) {
                    coupons.add(coupon);
                }
            }
        }
        return coupons;
    }
}
