package ly.warp.sdk.activities;

import android.os.Bundle;

import ly.warp.sdk.R;
import ly.warp.sdk.views.adapters.ActiveCouponAdapter;

/**
 * The wallet's active coupons: those of the user's coupon list with status 1.
 */
public class ActiveCouponsActivity extends WalletCouponsActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // userCoupons(true) keeps status 1 only. With no coupon list, the screen shows an empty
        // list.
        showCoupons(R.string.lbl_wallet_active_coupons, new ActiveCouponAdapter(userCoupons(true)));
    }
}
