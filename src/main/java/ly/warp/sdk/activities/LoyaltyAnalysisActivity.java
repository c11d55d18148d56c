package ly.warp.sdk.activities;

import android.os.Bundle;

import ly.warp.sdk.R;
import ly.warp.sdk.views.adapters.ActiveCouponAdapter;

/**
 * The user's coupons that are no longer active (redeemed or expired).
 */
public class LoyaltyAnalysisActivity extends WalletCouponsActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // userCoupons(false) keeps every status but 1, so a coupon without a status reads 0 and is
        // listed here.
        showCoupons(R.string.lbl_wallet_used_coupons, new ActiveCouponAdapter(userCoupons(false)));
    }
}
