/*
 * Copies whatever WarplyManagerHelper.getMarketCouponsList returns into the shared wallet layout
 * that WalletCouponsActivity builds, shown through MarketCouponAdapter under the active market
 * coupons title.
 */
package ly.warp.sdk.activities;

import android.os.Bundle;

import java.util.ArrayList;

import ly.warp.sdk.R;
import ly.warp.sdk.io.models.UnifiedCoupon;
import ly.warp.sdk.utils.WarplyManagerHelper;
import ly.warp.sdk.views.adapters.MarketCouponAdapter;

/**
 * The wallet's active unified (market) coupons.
 */
public class ActiveUnifiedCouponsActivity extends WalletCouponsActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fresh list, so a null list from the helper gives an empty screen instead of a crash.
        ArrayList<UnifiedCoupon> coupons = new ArrayList<>();
        if (WarplyManagerHelper.getMarketCouponsList() != null) {
            coupons.addAll(WarplyManagerHelper.getMarketCouponsList());
        }
        showCoupons(R.string.lbl_wallet_active_market_coupons, new MarketCouponAdapter(coupons));
    }
}
