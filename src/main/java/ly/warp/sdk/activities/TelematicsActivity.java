/*
 * Records a driving trip from the phone's accelerometer, GPS fixes and user activity, and uploads
 * the samples when the trip stops. Starting a trip runs a chain: the button click locks the
 * cut-off and sample-time inputs, requests fine location permission, checks the device location
 * settings, and only then sets mIsTripStarted, starts GPS updates and registers the accelerometer.
 * While the trip runs, onSensorChanged and onLocationChanged keep mAcceleration, mSpeed and the
 * position current, and orientation changes and scroll-area touches raise counters. A Handler loop
 * copies all of these into mAccelerationTimestamps at the chosen interval. Stopping by the button,
 * the back key, the close icon or destruction goes through unregisterSensor, which stamps the stop
 * time into every record and hands the array to WarplyManager.
 */
package ly.warp.sdk.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.Arrays;

import ly.warp.sdk.R;
import ly.warp.sdk.io.callbacks.CallbackReceiver;
import ly.warp.sdk.utils.managers.WarplyManager;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements its own click, sensor and location listeners, so this one instance is passed to the
 * views, the sensor manager and the location manager, and all of them share the fields below.
 */
public class TelematicsActivity extends Activity implements View.OnClickListener, SensorEventListener, LocationListener {

    private ImageView mIvBack;
    private LinearLayout mLlTripButton;
    private LinearLayout mLlTelematicsMain;
    private LinearLayout mLlTelematicsHistory;
    private TextView mTvTripButton;
    private TextView mTvSensorData;
    private TextView mTvVelocity;
    private TextView mTvAvgVelocity;
    private TextView mTvRecordsSaved;
    private TextView mTvOrientationCount;
    private TextView mTvTouchCount;
    private SensorManager mSensorManager;
    private Sensor mSensor;
    private Handler mHandler;
    private Handler mTouchHandler;
    private Runnable mRunnable;
    private Runnable mTouchRunnable;

    /**
     * Rebuilt from scratch on every upload, so it only holds the last array sent.
     */
    private JSONArray jsonArray = new JSONArray();

    /**
     * Wall-clock time of the previous accelerometer event, used to turn the change between
     * readings into a per-second rate.
     */
    private long lastUpdate = 0;
    /**
     * Filtered axis values from the previous event; they feed both the low-pass blend and the rate
     * of change in onSensorChanged.
     */
    private float lastX, lastY, lastZ;
    /**
     * Holds the thresholded rate times the elapsed time computed in onSensorChanged, shown with an
     * m/s^2 label.
     */
    private float velocity = 0f;
    /**
     * One entry per sample tick of the current trip; each entry is an object with a single key,
     * the sample's timestamp, whose value holds the sample data.
     */
    private ArrayList<JSONObject> mAccelerationTimestamps = new ArrayList<>();
    /**
     * Last value computed by onSensorChanged; the sampling loop records it and getCutOffLimit
     * compares the entered limit with it.
     */
    private float mAcceleration = 0.0f;

    private final float ALPHA = 0.8f; // Low-pass filter coefficient
    private final float STOP_THRESHOLD = 8.0f; // m/s^2

    private final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE = 4000; // Permission request code for storage
    private final int PERMISSION_REQUEST_ACCESS_FINE_LOCATION = 4001; // Permission request code for location

    private LocationManager locationManager;
    /**
     * Passed as the minimum time between GPS fixes; onLocationChanged assumes this one-second
     * spacing when it turns distance into speed.
     */
    private final int LOCATION_UPDATE_INTERVAL = 1000; // 1 second
    /**
     * Zero in both means no fix yet in this trip; registerSensor resets them, so the first fix
     * only stores a position.
     */
    private double mLatitude = 0.0; // current latitude
    private double mLongitude = 0.0; // current longitude
    private final double EARTH_RADIUS = 6371000; // Radius of the Earth in meters
    private Location previousLocation; // To store the previous location
    /**
     * Latest speed from two consecutive fixes, kept between fixes and copied into every sample.
     */
    private double mSpeed = 0.0f; // km/h

    private int orientationCount = 0; // Total Orientation count
    private int touchCount = 0; // Total scroll touch count

    /**
     * Set only once location settings are confirmed, in enableLocationSettings or
     * onActivityResult, so every listener that checks it ignores events during the permission and
     * settings steps.
     */
    private boolean mIsTripStarted = false;
    final long REFRESH_TIME = 100L; // 100ms

    /**
     * Epoch milliseconds as strings; samples carry whatever stop value is current while the trip
     * runs, and uploadAccelerationData overwrites it with this trip's stop.
     */
    private String mStartTimestamp = "";
    private String mStopTimestamp = "";

    /**
     * Default sampling period in milliseconds, used whenever the sample-time field is empty.
     */
    private final int RECORDS_INTERVAL = 5000; // 5 Seconds

    private EditText mEtLimit;
    private EditText mEtSampleTime;
    private RelativeLayout mRlMainScroll;

    /**
     * Request code for the location settings resolution dialog; onActivityResult matches it to
     * resume the start of a trip.
     */
    private int REQUEST_LOCATION_SETTINGS = 4000;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Keeps the screen from turning off while a trip records.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_telematics);

        mIvBack = findViewById(R.id.iv_telematics_close);
        mLlTripButton = findViewById(R.id.ll_activate_button);
        mLlTripButton.setOnClickListener(this);
        // The touch listener runs before the click listener; during a trip it consumes ACTION_UP
        // and calls onClick itself, see mTripTouchListener.
        mLlTripButton.setOnTouchListener(mTripTouchListener);
        mTvTripButton = findViewById(R.id.tv_trip_button);
        mLlTelematicsMain = findViewById(R.id.ll_telematics_main);
        mTvSensorData = findViewById(R.id.tv_sensor_data);
        mTvVelocity = findViewById(R.id.tv_velocity);
        mTvAvgVelocity = findViewById(R.id.tv_avg);
        mTvRecordsSaved = findViewById(R.id.tv_records);

        mIvBack.setOnClickListener(this);

        mTvOrientationCount = findViewById(R.id.tv_orientation);
        mTvTouchCount = findViewById(R.id.tv_touch);
        mEtLimit = findViewById(R.id.et_acceleration);
        mEtSampleTime = findViewById(R.id.et_save);
        mRlMainScroll = findViewById(R.id.rl_main_scroll);

        // Touches on this area are counted only while a trip runs.
        mRlMainScroll.setOnTouchListener(mScrollTouchListener);

        mLlTelematicsHistory = findViewById(R.id.ll_telematics_history);
        mLlTelematicsHistory.setOnClickListener(this);

        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        previousLocation = null;

        // Shows zeroed readings and the counters, which start at 0.
        initViews();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A trip still running when the screen goes another way than back or close stops with it.
        if (mIsTripStarted) {
            mIsTripStarted = false;
            stopLocationUpdates();
            unregisterSensor();
        }
    }

    @Override
    public void onBackPressed() {
        // super finishes the activity first; the trip is then stopped, which uploads its records.
        // Clearing the flag keeps onDestroy from stopping it a second time.
        super.onBackPressed();

        if (mIsTripStarted) {
            mIsTripStarted = false;
            stopLocationUpdates();
            unregisterSensor();
        }
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {

        // Raw readings are shown before filtering.
        mTvSensorData.setText(Arrays.toString(sensorEvent.values));

        float currentX = sensorEvent.values[0];
        float currentY = sensorEvent.values[1];
        float currentZ = sensorEvent.values[2];

        long currentTime = System.currentTimeMillis();
        // Time since the previous event; for example, events 100 ms apart give time = 0.1 s.
        long timeDifference = (currentTime - lastUpdate);
        lastUpdate = currentTime;
        float time = timeDifference / 1000.0f; // Convert milliseconds to seconds

        // Low-pass filter: keeps 80% of the previous filtered value and takes 20% of the new
        // reading, so lastX 0 and a raw 9.8 give 1.96.
        currentX = ALPHA * lastX + (1 - ALPHA) * currentX;
        currentY = ALPHA * lastY + (1 - ALPHA) * currentY;
        currentZ = ALPHA * lastZ + (1 - ALPHA) * currentZ;

        // Rate of change of the filtered values per second; with the numbers above, (1.96 - 0) /
        // 0.1 = 19.6.
        float deltaX = (currentX - lastX) / time;
        float deltaY = (currentY - lastY) / time;
        float deltaZ = (currentZ - lastZ) / time;

        // Magnitude of the three rates; with only X changing it is 19.6.
        float acceleration = (float) Math.sqrt(deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ);

        if (acceleration < STOP_THRESHOLD) {
            // Filter out small changes in acceleration
            velocity = 0f;
        } else {
            // Above the threshold the rate is scaled back by the elapsed time: 19.6 × 0.1 = 1.96,
            // shown as 2.0 m/s^2.
            velocity = (acceleration * time);
        }

        // This is the value the sampling loop records and getCutOffLimit compares.
        mAcceleration = velocity;
        mTvVelocity.setText(String.format("%.1f", velocity) + " m/s^2");

        // Stored filtered, not raw, so the next blend and rate build on the smoothed series.
        lastX = currentX;
        lastY = currentY;
        lastZ = currentZ;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onClick(View view) {

        // The close icon goes through onBackPressed, so it stops a running trip the same way as
        // the back key.
        if (view.getId() == R.id.iv_telematics_close) {
            onBackPressed();
        } else if (view.getId() == R.id.ll_telematics_history) {
            Intent intent = new Intent(this, TelematicsHistoryActivity.class);
            startActivity(intent);
        } else if (view.getId() == R.id.ll_activate_button) {
            // Toggle: a running trip is stopped here, otherwise the start chain begins.
            if (mIsTripStarted) {
                // Disable sensor & Clear details
                mIsTripStarted = false;
                mTvTripButton.setText(R.string.cos_dlg_start_trip);
                mEtLimit.setEnabled(true);
                mEtSampleTime.setEnabled(true);
                stopLocationUpdates();
                // Uploads the trip's records and zeroes the counters, so initViews then shows 0.
                unregisterSensor();
                initViews();
            } else {
                // Activate sensor
                if (mEtLimit.getText().length() == 0) {
                    // A trip needs a cut-off value, since getCutOffLimit compares it in every
                    // sample; the sample time may be empty and then defaults to 5 s.
                    Snackbar.make(mLlTelematicsMain, "Please fill the Cut off field", Snackbar.LENGTH_SHORT).show();
                    return;
                }

                // Inputs stay locked for the whole trip, so the sampling loop reads one fixed
                // interval; the permission-denied and settings-cancelled paths unlock them again.
                mEtLimit.setEnabled(false);
                mEtSampleTime.setEnabled(false);

                // Created here, before mIsTripStarted becomes true, so it already exists when the
                // touch listeners, which check that flag, first use it.
                mTouchHandler = new Handler();
                // Re-posts itself every REFRESH_TIME while a finger is on the scroll area;
                // ACTION_UP, the trip button and unregisterSensor remove it.
                mTouchRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // Schedule the runnable to run again after some delay (e.g., 100 milliseconds)
                        mTouchHandler.postDelayed(this, REFRESH_TIME);
                    }
                };
                // The trip itself starts later and asynchronously, only after the permission and
                // the location settings succeed.
                requestLocationUpdates();
            }
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Answers the request made in requestLocationUpdates; on grant the chain continues to the
        // settings check.
        if (requestCode == PERMISSION_REQUEST_ACCESS_FINE_LOCATION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission granted, proceed with location updates
                enableLocationSettings();
            } else {
                // Permission denied: the trip does not start, so its inputs are unlocked again.
                mEtLimit.setEnabled(true);
                mEtSampleTime.setEnabled(true);
                Snackbar.make(mLlTelematicsMain, "Location Permission Denied", Snackbar.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onLocationChanged(@NonNull Location location) {
        // Fixes arriving outside a trip are ignored.
        if (mIsTripStarted) {
            if (mLatitude != 0.0 && mLongitude != 0.0) {
                // Uses the previous fix and a fixed 1 s gap, matching LOCATION_UPDATE_INTERVAL.
                mSpeed = calculateSpeed(mLatitude, mLongitude, location.getLatitude(), location.getLongitude(), 1);
                // Floored before formatting, so 37.8 km/h is shown as 37.0 km/h.
                mTvAvgVelocity.setText(String.format("%.1f", Math.floor(mSpeed)) + " km/h");
            }

            // Stored after the speed, so the next fix measures from this one.
            mLatitude = location.getLatitude();
            mLongitude = location.getLongitude();
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(@NonNull String provider) {

    }

    @Override
    public void onProviderDisabled(@NonNull String provider) {

    }

    @Override
    public void onConfigurationChanged(@NotNull Configuration newConfig) {

        super.onConfigurationChanged(newConfig);
        // Detect changes in orientation
        if (mIsTripStarted && (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE
                || newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)) {
            // Increment the total orientation count
            orientationCount++;
            mTvOrientationCount.setText(String.valueOf(orientationCount));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result of the system dialog shown by startResolutionForResult in enableLocationSettings.
        if (requestCode == REQUEST_LOCATION_SETTINGS) {
            switch (resultCode) {
                case RESULT_OK:
                    // The user turned location on: the same steps as the success path of
                    // enableLocationSettings.
                    mIsTripStarted = true;
                    mTvTripButton.setText(R.string.cos_dlg_stop_trip);
                    startLocationUpdates();
                    registerSensor();
                    break;
                case RESULT_CANCELED:
                    // Declined: the trip never started, so the inputs are unlocked and the user is
                    // told location is needed.
                    mEtLimit.setEnabled(true);
                    mEtSampleTime.setEnabled(true);
                    // Skipped when the activity is finishing, since the dialog needs a live
                    // window.
                    if (!isFinishing()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle(getString(R.string.cos_telematics));
                        builder.setMessage(getString(R.string.lbl_telematics_no_location))
                                .setCancelable(false)
                                .setNegativeButton(getString(R.string.cos_dlg_positive_button2), (dialog, id) -> {
                                });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Resets the displayed readings. The count labels show the fields, and the records label is
     * also set from touchCount; both fields are 0 at creation and after unregisterSensor.
     */
    private void initViews() {
        mTvVelocity.setText("0.0 m/s^2");
        mTvAvgVelocity.setText("0.0 km/h");
        mTvOrientationCount.setText(String.valueOf(orientationCount));
        mTvTouchCount.setText(String.valueOf(touchCount));
        mTvRecordsSaved.setText(String.valueOf(touchCount));
    }

    /**
     * First step of starting: without the permission the answer arrives later in
     * onRequestPermissionsResult; with it, the settings check runs at once.
     */
    private void requestLocationUpdates() {
        // Check for the ACCESS_FINE_LOCATION permission
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted, request it
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    PERMISSION_REQUEST_ACCESS_FINE_LOCATION);
        } else {
            enableLocationSettings();
        }
    }

    @SuppressLint("MissingPermission")
    private void startLocationUpdates() {
        try {
            // GPS fixes at most once per LOCATION_UPDATE_INTERVAL with no minimum distance,
            // delivered to onLocationChanged; the catch covers a permission withdrawn after the
            // earlier check.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                    LOCATION_UPDATE_INTERVAL, 0, this);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    // Equirectangular approximation of the distance in meters
    private double calculateDistance(double lat1, double lon1, double lat2, double lon2) {
        // The longitude difference is scaled by the cosine of the mid latitude, so east-west
        // degrees shrink towards the poles.
        double x = Math.toRadians(lon2 - lon1) * Math.cos(Math.toRadians((lat1 + lat2) / 2));
        double y = Math.toRadians(lat2 - lat1);
        // For example, 0.0001° of latitude gives y ≈ 1.745e-6 rad, and 1.745e-6 × 6371000 ≈ 11.1
        // m.
        return Math.sqrt(x * x + y * y) * EARTH_RADIUS;
    }

    // Calculate speed using distance and time difference
    private double calculateSpeed(double startLatitude, double startLongitude, double endLatitude, double endLongitude,
                                  int timeDifferenceInSeconds) {
        // Calculate the distance between two points
        double distanceInMeters = calculateDistance(startLatitude, startLongitude, endLatitude, endLongitude);

        // Calculate speed in meters per second
        double speedInMetersPerSecond = distanceInMeters / timeDifferenceInSeconds;

        // Convert speed to kilometers per hour (km/h)
        double speedInKilometersPerHour = speedInMetersPerSecond * 3.6f;

        // Continuing the example, 11.1 m in 1 s is 11.1 m/s, and times 3.6 that is ≈ 40.0 km/h.
        return speedInKilometersPerHour;
    }

    private void stopLocationUpdates() {
        // Removes every update this activity registered, since it is the only listener passed to
        // the location manager.
        locationManager.removeUpdates(this);
    }

    private String getCutOffLimit() {
        if (mEtLimit.getText().length() != 0) {
            // A limit of 5 with mAcceleration 1.96 gives "red"; a limit of 1 gives "green", and so
            // do equal values.
            return (Float.valueOf(mEtLimit.getText().toString()) > mAcceleration) ? "red" : "green";
        }

        // Only reached when the field is empty; the start check in onClick rejects an empty field
        // and the field stays locked during a trip.
        return "";
    }

    private void registerSensor() {
        // Marks the trip start; every sample of this trip carries this value.
        mStartTimestamp = String.valueOf(System.currentTimeMillis());
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Events go to onSensorChanged at the normal delay rate until unregisterSensor removes
        // this listener.
        mSensorManager.registerListener(this,
                mSensor,
                SensorManager.SENSOR_DELAY_NORMAL);

        Snackbar.make(mLlTelematicsMain, "Sensor Registered", Snackbar.LENGTH_SHORT).show();

        // An array, so the anonymous Runnable can change the count; each start creates a new one,
        // so the shown count restarts at 0.
        int[] recordsCount = {0}; // Use an array to hold the count
        mAccelerationTimestamps.clear();
        // The first fix of this trip only stores its position, not a speed from the last trip's.
        mLatitude = 0.0;
        mLongitude = 0.0;

        mTvRecordsSaved.setText(String.valueOf(recordsCount[0]));

        // A second start (two quick taps) replaces the first sampling loop instead of adding one.
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnable);
        }
        mHandler = new Handler();

        // Each tick copies the shared fields into one record, then reschedules itself.
        mRunnable = new Runnable() {
            public void run() {
                try {
                    JSONObject jobj = new JSONObject();
                    JSONObject jobjData = new JSONObject();
                    String timestamp = String.valueOf(System.currentTimeMillis());

                    jobjData.putOpt("acceleration", mAcceleration);
                    jobjData.putOpt("speed", mSpeed);
                    jobjData.putOpt("orientation_count", orientationCount);
                    jobjData.putOpt("touch_count", touchCount);
                    jobjData.putOpt("timestamp", timestamp);
                    jobjData.putOpt("start_time", mStartTimestamp);
                    jobjData.putOpt("stop_time", mStopTimestamp);
                    jobjData.putOpt("latitude", mLatitude);
                    jobjData.putOpt("longitude", mLongitude);
                    jobjData.putOpt("limit", getCutOffLimit());
                    // Records the period in ms used for this tick: the field value, or 5000 when
                    // the field is empty.
                    jobjData.putOpt("samples", TextUtils.isEmpty(mEtSampleTime.getText()) ? RECORDS_INTERVAL : Integer.valueOf(mEtSampleTime.getText().toString()));

                    // The timestamp string is the record's only key, which uploadAccelerationData
                    // relies on to find the data.
                    jobj.putOpt(timestamp, jobjData);

                    // The list holds this trip's records only: it is emptied when a trip starts.
                    mAccelerationTimestamps.add(jobj);

                    recordsCount[0]++; // Increment the records count
                    mTvRecordsSaved.setText(String.valueOf(recordsCount[0]));
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A failed record is skipped, but the loop still reschedules below.
                    Snackbar.make(mLlTelematicsMain, "Runnable Failed", Snackbar.LENGTH_SHORT).show();
                }

                // The delay is read on each tick; the field is locked during a trip, so it stays
                // constant.
                mHandler.postDelayed(this, TextUtils.isEmpty(mEtSampleTime.getText()) ? RECORDS_INTERVAL : Integer.valueOf(mEtSampleTime.getText().toString()));
            }
        };

        // The first sample comes one full interval after the start, not at once.
        mHandler.postDelayed(mRunnable, TextUtils.isEmpty(mEtSampleTime.getText()) ? RECORDS_INTERVAL : Integer.valueOf(mEtSampleTime.getText().toString()));
    }

    private void unregisterSensor() {
        // The stop time is taken first so that uploadAccelerationData can stamp it into every
        // record. The counters are reset here, which is why initViews shows 0 after a stop.
        mStopTimestamp = String.valueOf(System.currentTimeMillis());
        orientationCount = 0;
        touchCount = 0;
        mSensorManager.unregisterListener(this);
        mTvVelocity.setText("0.0 m/s^2");
        mTvAvgVelocity.setText("0.0 km/h");
        Snackbar.make(mLlTelematicsMain, "Sensor Unregistered", Snackbar.LENGTH_SHORT).show();

        if (mHandler != null) {
            // Ends the sampling loop, so no more records are added before the upload below.
            mHandler.removeCallbacks(mRunnable);
        }

        if (mTouchHandler != null) {
            mTouchHandler.removeCallbacks(mTouchRunnable);
        }

        // The upload runs after the loop stops, so the list is final.
        uploadAccelerationData();
    }

    /**
     * Builds the upload array and sends it. Records are changed in place, so the list and the array
     * share the stop_time update.
     */
    private void uploadAccelerationData() {
        jsonArray = new JSONArray();

        for (JSONObject jsonObject : mAccelerationTimestamps) {
            // Takes the first key, which as built is the only one: the sample timestamp.
            if (jsonObject.keys().hasNext()) {
                String parent = jsonObject.keys().next();

                JSONObject jobj = jsonObject.optJSONObject(parent);
                if (jobj != null) {
                    try {
                        // Replaces the stop value captured at sampling time with this trip's stop.
                        jobj.put("stop_time", mStopTimestamp);
                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
            // Every record is added, even one without keys, whose stop time is left as it was.
            jsonArray.put(jsonObject);
        }

        sendAccelerationDataToServer(jsonArray);
    }

    private void sendAccelerationDataToServer(JSONArray jsonArray) {
        // The result comes back through mTelematicsCallback, which only reports it in a snackbar.
        WarplyManager.sendAccelerationDataToServer(jsonArray, mTelematicsCallback);
    }

    private final View.OnTouchListener mTripTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {

            // While a trip runs, release of the trip button is handled here: the touch loop is
            // stopped and onClick stops the trip. Returning true consumes the event, so the view's
            // own click does not fire a second toggle.
            if (mIsTripStarted && motionEvent.getAction() == MotionEvent.ACTION_UP) {
                mTouchHandler.removeCallbacks(mTouchRunnable);
                TelematicsActivity.this.onClick(view);

                return true;
            }

            // Outside a trip the event passes on, and the click listener starts the trip.
            return false;
        }
    };

    private final View.OnTouchListener mScrollTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {

            if (mIsTripStarted) {
                switch (motionEvent.getAction()) {
                    // Each finger-down counts one touch; returning true makes the view keep
                    // sending this gesture's events, so ACTION_UP arrives here.
                    case MotionEvent.ACTION_DOWN:
                        touchCount++;
                        mTvTouchCount.setText(String.valueOf(touchCount));
                        // Start the Runnable immediately
                        mTouchHandler.post(mTouchRunnable);
                        return true;
                    case MotionEvent.ACTION_UP:
                        // Remove the Runnable when touch is released
                        mTouchHandler.removeCallbacks(mTouchRunnable);
                        return true;
                }
            }
            // Outside a trip, or for other actions such as moves, the event passes on unhandled.
            return false;
        }
    };

    private final CallbackReceiver<Integer> mTelematicsCallback = new CallbackReceiver<Integer>() {

        @Override
        public void onSuccess(Integer result) {
            Snackbar.make(mLlTelematicsMain, "Success sending data to server", Snackbar.LENGTH_SHORT).show();
        }

        @Override
        public void onFailure(int errorCode) {
            Snackbar.make(mLlTelematicsMain, "Error sending data to server", Snackbar.LENGTH_SHORT).show();
        }
    };

    private void enableLocationSettings() {
        // High accuracy asks for GPS-level location, which suits the GPS provider used in
        // startLocationUpdates.
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        LocationSettingsRequest.Builder locationBuilder = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest);

        Task<LocationSettingsResponse> result =
                LocationServices.getSettingsClient(this).checkLocationSettings(locationBuilder.build());

        // Runs when the settings check completes; getResult throws when the settings are not met.
        result.addOnCompleteListener(task -> {
            try {
                task.getResult(ApiException.class);
                // Settings met: the trip is marked started only now, then GPS and the sensor
                // start.
                mIsTripStarted = true;
                mTvTripButton.setText(R.string.cos_dlg_stop_trip);
                startLocationUpdates();
                registerSensor();
            } catch (ApiException exception) {

                switch (exception.getStatusCode()) {
                    // Location is off but the user can turn it on: the system dialog is shown, and
                    // its answer goes to onActivityResult.
                    case CommonStatusCodes.RESOLUTION_REQUIRED:
                        try {
                            ResolvableApiException resolvable = (ResolvableApiException) exception;
                            resolvable.startResolutionForResult(this, REQUEST_LOCATION_SETTINGS);
                        } catch (IntentSender.SendIntentException e) {
                            Log.v("SendIntentException", e.getMessage());
                            if (!isFinishing()) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                                builder.setTitle(getString(R.string.cos_telematics));
                                builder.setMessage(getString(R.string.lbl_telematics_generic_error))
                                        .setCancelable(false)
                                        .setNegativeButton(getString(R.string.cos_dlg_positive_button2), (dialog, id) -> {
                                        });
                                AlertDialog alert = builder.create();
                                alert.show();
                            }
                        } catch (ClassCastException e) {
                            Log.v("ClassCastException", e.getMessage());
                            if (!isFinishing()) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                                builder.setTitle(getString(R.string.cos_telematics));
                                builder.setMessage(getString(R.string.lbl_telematics_generic_error))
                                        .setCancelable(false)
                                        .setNegativeButton(getString(R.string.cos_dlg_positive_button2), (dialog, id) -> {
                                        });
                                AlertDialog alert = builder.create();
                                alert.show();
                            }
                        }
                        break;
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        // Location settings are not satisfied. However, we have no way to fix the
                        // settings so we won't show the dialog.
                        Log.v("SETTINGS_CHANGE_UNAVAILABLE", "SETTINGS_CHANGE_UNAVAILABLE");
                        if (!isFinishing()) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            builder.setTitle(getString(R.string.cos_telematics));
                            builder.setMessage(getString(R.string.lbl_telematics_generic_error))
                                    .setCancelable(false)
                                    .setNegativeButton(getString(R.string.cos_dlg_positive_button2), (dialog, id) -> {
                                    });
                            AlertDialog alert = builder.create();
                            alert.show();
                        }
                        break;
                }
            }
        });
    }
}
