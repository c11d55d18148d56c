/*
 * Copies WarplyManagerHelper.getCouponList into a new list with no status filter, unlike
 * userCoupons, and hands it to ActiveCouponAdapter under the history title.
 */
package ly.warp.sdk.activities;

import android.os.Bundle;

import java.util.ArrayList;

import ly.warp.sdk.R;
import ly.warp.sdk.io.models.Coupon;
import ly.warp.sdk.utils.WarplyManagerHelper;
import ly.warp.sdk.views.adapters.ActiveCouponAdapter;

/**
 * Every coupon of the user's coupon list.
 */
public class LoyaltyHistoryActivity extends WalletCouponsActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stays empty when the helper has no list yet, so the screen shows nothing rather than
        // failing.
        ArrayList<Coupon> coupons = new ArrayList<>();
        if (WarplyManagerHelper.getCouponList() != null) {
            coupons.addAll(WarplyManagerHelper.getCouponList());
        }
        showCoupons(R.string.lbl_wallet_history, new ActiveCouponAdapter(coupons));
    }
}
