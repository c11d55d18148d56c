/*
 * Copies WarplyManagerHelper.getMarketCoupons, not the getMarketCouponsList that the active screen
 * reads, into a new list and shows it through MarketCouponAdapter under the all-market-coupons
 * title.
 */
package ly.warp.sdk.activities;

import android.os.Bundle;

import java.util.ArrayList;

import ly.warp.sdk.R;
import ly.warp.sdk.io.models.UnifiedCoupon;
import ly.warp.sdk.utils.WarplyManagerHelper;
import ly.warp.sdk.views.adapters.MarketCouponAdapter;

/**
 * Every unified (market) coupon of the last fetch, active or not.
 */
public class LoyaltyMarketAnalysisActivity extends WalletCouponsActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stays empty when the helper returns null, giving an empty list rather than a crash.
        ArrayList<UnifiedCoupon> coupons = new ArrayList<>();
        if (WarplyManagerHelper.getMarketCoupons() != null) {
            coupons.addAll(WarplyManagerHelper.getMarketCoupons());
        }
        showCoupons(R.string.lbl_wallet_all_market_coupons, new MarketCouponAdapter(coupons));
    }
}
