package ly.warp.sdk.activities;

import android.app.Activity;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ly.warp.sdk.R;

/**
 * A screen the wallet opens to list coupons: a back control, its title and the list.
 */
abstract class WalletCouponsActivity extends Activity {

    void showCoupons(int title, RecyclerView.Adapter<?> adapter) {
        setContentView(R.layout.activity_wallet_coupons);
        findViewById(R.id.iv_back).setOnClickListener(v -> onBackPressed());
        ((TextView) findViewById(R.id.tv_coupons_title)).setText(title);
        RecyclerView recyclerView = findViewById(R.id.rv_coupons);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }
}
