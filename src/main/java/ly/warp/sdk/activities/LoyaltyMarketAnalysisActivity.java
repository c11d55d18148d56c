package ly.warp.sdk.activities;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import ly.warp.sdk.R;
import ly.warp.sdk.io.models.UnifiedCoupon;
import ly.warp.sdk.utils.WarplyManagerHelper;
import ly.warp.sdk.views.adapters.MarketCouponAdapter;

/**
 * Every unified (market) coupon of the last fetch, active or not.
 */
public class LoyaltyMarketAnalysisActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallet_coupons);
        findViewById(R.id.iv_back).setOnClickListener(v -> onBackPressed());
        ((TextView) findViewById(R.id.tv_coupons_title)).setText(R.string.lbl_wallet_all_market_coupons);

        ArrayList<UnifiedCoupon> coupons = new ArrayList<>();
        if (WarplyManagerHelper.getMarketCoupons() != null) {
            coupons.addAll(WarplyManagerHelper.getMarketCoupons());
        }
        RecyclerView recyclerView = findViewById(R.id.rv_coupons);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new MarketCouponAdapter(coupons));
    }
}
