/*
 * Fetches the trip history once in onCreate through WarplyManager.getTelematicsHistory and turns
 * each JSON trip object into one formatted text row for a plain ListView. The callback fills the
 * list, and shows the message view instead when no rows result or when the call fails. The close
 * icon only goes back.
 */
package ly.warp.sdk.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;

import ly.warp.sdk.R;
import ly.warp.sdk.io.callbacks.CallbackReceiver;
import ly.warp.sdk.utils.managers.WarplyManager;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists the user's uploaded trips, one line each: id, date and number of records.
 */
public class TelematicsHistoryActivity extends Activity implements View.OnClickListener {

    private ImageView mIvBack;
    private TextView mTvMessage;
    private ListView mLvTrips;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_telematics_history);

        mIvBack = findViewById(R.id.iv_telematics_history_close);
        mIvBack.setOnClickListener(this);
        mTvMessage = findViewById(R.id.tv_telematics_history_message);
        mLvTrips = findViewById(R.id.lv_telematics_history);

        // Called after the views are bound, because the callback writes into mLvTrips and
        // mTvMessage.
        WarplyManager.getTelematicsHistory(mHistoryCallback);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.iv_telematics_history_close) {
            onBackPressed();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with ViewPump so this screen's inflated views pass through its
        // interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /**
     * Takes a string resource id; the message view becomes visible only through this method.
     */
    private void showMessage(int message) {
        mTvMessage.setText(message);
        mTvMessage.setVisibility(View.VISIBLE);
    }

    private final CallbackReceiver<JSONArray> mHistoryCallback = new CallbackReceiver<JSONArray>() {
        @Override
        public void onSuccess(JSONArray result) {
            ArrayList<String> trips = new ArrayList<>();
            for (int i = 0; i < result.length(); i++) {
                JSONObject trip = result.optJSONObject(i);
                // Entries that are not JSON objects are skipped, so the list can be shorter than
                // the array.
                if (trip != null) {
                    JSONArray records = trip.optJSONArray("records");
                    // Example: a trip with trip_id 7 and a records array of three items gives the
                    // format arguments 7, its date string and 3; a missing records array counts as
                    // 0, and a missing trip_id reads as 0.
                    trips.add(getString(R.string.lbl_telematics_history_trip, trip.optInt("trip_id"),
                            trip.optString("date"), records != null ? records.length() : 0));
                }
            }
            mLvTrips.setAdapter(new ArrayAdapter<>(TelematicsHistoryActivity.this, android.R.layout.simple_list_item_1, trips));
            // Counts only the rows built, so an array holding no objects also shows the empty
            // message.
            if (trips.isEmpty()) {
                showMessage(R.string.lbl_telematics_history_empty);
            }
        }

        @Override
        public void onFailure(int errorCode) {
            // The error code is not shown; every failure gives the same message.
            showMessage(R.string.lbl_telematics_history_error);
        }
    };
}
