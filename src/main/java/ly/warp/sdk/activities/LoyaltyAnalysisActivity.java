package ly.warp.sdk.activities;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import ly.warp.sdk.R;
import ly.warp.sdk.io.models.Coupon;
import ly.warp.sdk.utils.WarplyManagerHelper;
import ly.warp.sdk.views.adapters.ActiveCouponAdapter;

/**
 * The user's coupons that are no longer active (redeemed or expired).
 */
public class LoyaltyAnalysisActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallet_coupons);
        findViewById(R.id.iv_back).setOnClickListener(v -> onBackPressed());
        ((TextView) findViewById(R.id.tv_coupons_title)).setText(R.string.lbl_wallet_used_coupons);

        ArrayList<Coupon> coupons = new ArrayList<>();
        if (WarplyManagerHelper.getCouponList() != null) {
            for (Coupon coupon : WarplyManagerHelper.getCouponList()) {
                if (coupon.getStatus() != 1) {
                    coupons.add(coupon);
                }
            }
        }
        RecyclerView recyclerView = findViewById(R.id.rv_coupons);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new ActiveCouponAdapter(coupons));
    }
}
