package ly.warp.sdk.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.ProcessLifecycleOwner;

import ly.warp.sdk.io.models.WarplyWebviewActivityCallbackEventModel;
import ly.warp.sdk.io.models.WarplyWebviewCallbackEventModel;
import ly.warp.sdk.utils.managers.WarplyEventBusManager;
import ly.warp.sdk.views.WarpView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Shows a loyalty web page in a {@link WarpView}. Started for result: it finishes with RESULT_OK
 * when the page closes its questionnaire.
 */
public class WarpViewActivity extends Activity {

    private static final String EXTRA_URL = "ly.warp.sdk.EXTRA_URL";
    /**
     * Request codes whose results this screen passes back to the page over the event bus. Only
     * these two are forwarded.
     */
    public static final int REQUEST_LOCATION_PERMISSION = 3001;
    public static final int REQUEST_LOCATION_SETTINGS = 3002;

    /**
     * Static, so one handler is shared by every WarpViewActivity, and clearing it in onDestroy
     * clears whatever any of them posted.
     */
    private static Handler mMetersHandler;

    private WarpView mWarpView;

    public static Intent createIntentFromURL(Context context, String url) {
        Intent intent = new Intent(context, WarpViewActivity.class);
        intent.putExtra(EXTRA_URL, url);
        return intent;
    }

    /**
     * The handler on the main looper that passes the counted meters to the page.
     */
    public static Handler getMetersHandler() {
        // Created on first use. It runs on the main looper whichever thread asks for it.
        if (mMetersHandler == null) {
            mMetersHandler = new Handler(Looper.getMainLooper());
        }
        return mMetersHandler;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mWarpView = new WarpView(this, this, true);
        setContentView(mWarpView);
        // getStringExtra gives null when the intent was not built by createIntentFromURL.
        mWarpView.loadWarpUrl(getIntent().getStringExtra(EXTRA_URL));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs on every return to the screen, and EventBus throws when the same subscriber
        // registers twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The page's meters loop and the view's subscriptions end with the screen, so a closed
        // page neither zeroes the counted meters nor answers the next page's location results.
        getMetersHandler().removeCallbacksAndMessages(null);
        // Registered in onStart but unregistered only here, so events still reach a stopped
        // screen.
        EventBus.getDefault().unregister(this);
        // The view may never have registered, hence the check.
        if (EventBus.getDefault().isRegistered(mWarpView)) {
            EventBus.getDefault().unregister(mWarpView);
        }
        ProcessLifecycleOwner.get().getLifecycle().removeObserver(mWarpView);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_LOCATION_PERMISSION) {
            // An empty result, as when the request is interrupted, counts as deny.
            boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            EventBus.getDefault().post(new WarplyEventBusManager(
                    new WarplyWebviewCallbackEventModel(requestCode, granted ? "allow" : "deny")));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_LOCATION_SETTINGS) {
            // Any result but RESULT_OK, including backing out of settings, reads as disabled.
            EventBus.getDefault().post(new WarplyEventBusManager(new WarplyWebviewActivityCallbackEventModel(
                    requestCode, resultCode == Activity.RESULT_OK ? "enabled" : "disabled")));
        }
    }

    @Subscribe
    public void onMessageEvent(WarplyEventBusManager event) {
        // The page closed the questionnaire; the wallet reads the new tag on this result.
        if (event.getQuestionnaire() != null && "closeArtwork".equals(event.getQuestionnaire().getName())) {
            // A subscriber runs on the poster's thread by default, so setting the result and
            // finishing go through the UI thread.
            runOnUiThread(() -> {
                setResult(Activity.RESULT_OK);
                finish();
            });
        }
    }
}
