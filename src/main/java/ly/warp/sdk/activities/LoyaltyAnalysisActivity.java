package ly.warp.sdk.activities;

import android.os.Bundle;

import java.util.ArrayList;

import ly.warp.sdk.R;
import ly.warp.sdk.io.models.Coupon;
import ly.warp.sdk.utils.WarplyManagerHelper;
import ly.warp.sdk.views.adapters.ActiveCouponAdapter;

/**
 * The user's coupons that are no longer active (redeemed or expired).
 */
public class LoyaltyAnalysisActivity extends WalletCouponsActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ArrayList<Coupon> coupons = new ArrayList<>();
        if (WarplyManagerHelper.getCouponList() != null) {
            for (Coupon coupon : WarplyManagerHelper.getCouponList()) {
                if (coupon.getStatus() != 1) {
                    coupons.add(coupon);
                }
            }
        }
        showCoupons(R.string.lbl_wallet_used_coupons, new ActiveCouponAdapter(coupons));
    }
}
