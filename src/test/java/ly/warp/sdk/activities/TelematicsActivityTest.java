/*
 * Robolectric tests for TelematicsActivity, which records trips, and TelematicsHistoryActivity,
 * which lists them, both against a stub server that TestHost starts. setUp builds and resumes the
 * activity and adds a shadow accelerometer. A trip starts only after pressStart (cut-off text,
 * tap, permission answer) followed by onActivityResult with code 4000 and RESULT_OK. The test then
 * feeds GPS fixes through fix(), sensor events, touch pairs and a rotation, advances the looper
 * clock so records build up, and presses the button again to upload. Uploaded trips are read back
 * from stub.getTrips(), and the history screen is checked over the same stub data.
 */
package ly.warp.sdk.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.time.Duration;

import ly.warp.sdk.R;
import ly.warp.sdk.TestHost;
import ly.warp.sdk.stubs.LoyaltyServerStub;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class TelematicsActivityTest {

    private LoyaltyServerStub stub;
    private ActivityController<TelematicsActivity> controller;
    private TelematicsActivity activity;
    private SensorManager sensors;
    private Sensor accelerometer;

    @Before
    public void setUp() throws Exception {
        stub = TestHost.start();
        // Each test gets a fresh, resumed activity; the accelerometer is added after setup, before
        // any test starts a trip.
        controller = Robolectric.buildActivity(TelematicsActivity.class).setup();
        activity = controller.get();
        sensors = (SensorManager) activity.getSystemService(Activity.SENSOR_SERVICE);
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The text of the Snackbar showing now. */
    private String snackbar() {
        // A Snackbar is shown through the main looper, so the looper is idled before its text view
        // is looked up; the result is null when none is showing.
        shadowOf(Looper.getMainLooper()).idle();
        TextView view = activity.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
        return view == null ? null : view.getText().toString();
    }

    /** Fills the cut-off, presses start and answers the permission request as the host would. */
    private void pressStart(String cutOff, boolean grant) {
        ((TextView) activity.findViewById(R.id.et_acceleration)).setText(cutOff);
        activity.findViewById(R.id.ll_activate_button).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The start tap must ask only for fine location first; the test reads the request it made
        // so it can answer with the same code.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        if (grant) {
            // On a grant, the permission is also given to the application, so later permission
            // checks by the activity pass and do not rely only on the result array.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A GPS fix one second after the last, the interval the activity asks for. */
    private void fix(double latitude, double longitude) {
        // Advancing the clock one second before each fix stamps it one second after the last, and
        // the idle afterwards lets the location listener run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) activity.getSystemService(Activity.LOCATION_SERVICE)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void touch(View view) {
        // One DOWN and UP pair counts as one touch: two calls below give "2".
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    @Test
    public void tripIsRecordedUploadedAndListedInTheHistory() throws Exception {
        pressStart("100", true);
        // Code 4000 with RESULT_OK is the step that actually starts the trip; the button then
        // switches to its stop label.
        activity.onActivityResult(4000, Activity.RESULT_OK, null);
        assertEquals(activity.getString(R.string.cos_dlg_stop_trip), text(R.id.tv_trip_button));

        // The speed comes from two fixes 0.0001° of latitude apart, one second assumed between them.
        fix(37.9838, 23.7275);
        assertEquals("0.0 km/h", text(R.id.tv_avg));
        fix(37.9839, 23.7275);
        // 0.0001° of latitude is about 11.12 m; covered in 1 s this is about 40.03 km/h, shown
        // rounded as "40.0" and stored unrounded in the records below. A single fix has nothing to
        // compare with, so it gives 0.0.
        assertEquals("40.0 km/h", text(R.id.tv_avg));

        // Filtered X goes 100 then 180: the change of 80 is the value kept.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{500, 0, 0}).build());
        Thread.sleep(20);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{500, 0, 0}).build());
        assertEquals("80.0 m/s^2", text(R.id.tv_velocity));

        View scroll = activity.findViewById(R.id.rl_main_scroll);
        touch(scroll);
        touch(scroll);
        assertEquals("2", text(R.id.tv_touch));

        Configuration rotated = new Configuration(activity.getResources().getConfiguration());
        rotated.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // One change to landscape makes the orientation count 1; the same count is stored in every
        // record.
        controller.configurationChange(rotated);
        assertEquals("1", text(R.id.tv_orientation));

        // In this test, 10 s on the looper clock yields two records, one per 5 s; the trips below
        // with 5 s yield one each.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10_000));
        assertEquals("2", text(R.id.tv_records));

        activity.findViewById(R.id.ll_activate_button).performClick();
        // The second press stops the trip and uploads it; the success Snackbar comes after the
        // server answers, so the test waits for its text.
        TestHost.await(() -> "Success sending data to server".equals(snackbar()));
        // Stopping unregisters the sensor listener and resets the touch count to 0.
        assertFalse(shadowOf(sensors).hasListener(activity));
        assertEquals("0", text(R.id.tv_touch));
        assertEquals(activity.getString(R.string.cos_dlg_start_trip), text(R.id.tv_trip_button));

        JSONArray trips = stub.getTrips();
        assertEquals(1, trips.length());
        JSONArray records = trips.getJSONObject(0).getJSONArray("records");
        assertEquals(2, records.length());
        String stop = null;
        for (int i = 0; i < records.length(); i++) {
            JSONObject record = records.getJSONObject(i);
            // Each record is an object with a single key, its timestamp, which maps to the data,
            // and the data repeats the same timestamp.
            String timestamp = record.keys().next();
            JSONObject data = record.getJSONObject(timestamp);
            assertEquals(timestamp, data.getString("timestamp"));
            assertEquals(80.0, data.getDouble("acceleration"), 0.01);
            // Every record carries the latest readings: acceleration 80, speed 40.03 and the
            // second fix's coordinates.
            assertEquals(40.03, data.getDouble("speed"), 0.01);
            assertEquals(1, data.getInt("orientation_count"));
            assertEquals(2, data.getInt("touch_count"));
            assertEquals(37.9839, data.getDouble("latitude"), 1e-9);
            assertEquals(23.7275, data.getDouble("longitude"), 1e-9);
            // "red" because the cut-off of 100 is above the acceleration of 80, the rule the
            // cut-off test checks with 0.5 against 0.
            assertEquals("red", data.getString("limit"));
            assertEquals(5000, data.getInt("samples"));
            assertTrue(data.getLong("stop_time") >= data.getLong("start_time"));
            // All records of a trip share one stop_time, the moment the trip was stopped, so each
            // one must equal the one before.
            if (stop != null) {
                assertEquals(stop, data.getString("stop_time"));
            }
            stop = data.getString("stop_time");
        }

        activity.findViewById(R.id.ll_telematics_history).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(TelematicsHistoryActivity.class.getName(), intent.getComponent().getClassName());
        // Built from the intent the activity started, so the history screen gets the same extras;
        // its list fills from the stub later.
        TelematicsHistoryActivity history = Robolectric.buildActivity(TelematicsHistoryActivity.class, intent).setup().get();
        ListView list = history.findViewById(R.id.lv_telematics_history);
        TestHost.await(() -> list.getAdapter() != null);
        assertEquals(1, list.getAdapter().getCount());
        // The single trip's row mentions its two records ("2 εγγραφές").
        assertTrue(list.getAdapter().getItem(0).toString().contains("2 εγγραφές"));
    }

    @Test
    public void closingDuringATripUploadsItsRecords() throws Exception {
        pressStart("10", true);
        activity.onActivityResult(4000, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5_000));

        // Closing in the middle of a trip finishes the activity and still uploads the one record
        // made so far.
        activity.findViewById(R.id.iv_telematics_close).performClick();
        assertTrue(activity.isFinishing());
        TestHost.await(() -> {
            try {
                return stub.getTrips().length() == 1;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        assertEquals(1, stub.getTrips().getJSONObject(0).getJSONArray("records").length());
    }

    @Test
    public void eachTripUploadsOnlyItsOwnRecords() throws Exception {
        for (int trip = 1; trip <= 2; trip++) {
            pressStart("10", true);
            activity.onActivityResult(4000, Activity.RESULT_OK, null);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5_000));
            activity.findViewById(R.id.ll_activate_button).performClick();
            // Copied into an effectively final local so the lambda can use the loop count; the
            // upload count must reach 1 after the first trip and 2 after the second.
            int uploaded = trip;
            TestHost.await(() -> {
                try {
                    return stub.getTrips().length() == uploaded;
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            });
        }
        // The second upload holds only its own 5 s record, so records from the first trip are not
        // sent again.
        assertEquals(1, stub.getTrips().getJSONObject(1).getJSONArray("records").length());
    }

    @Test
    public void cutOffLimitIsRedAboveTheAccelerationGreenOtherwiseEmptyWhenUnset() throws Exception {
        // getCutOffLimit is private and is reached through reflection. With no accelerometer
        // event, the acceleration is 0: a cut-off of 0.5 gives "red", 0 is not above it and gives
        // "green", and empty text gives "".
        Method limit = TelematicsActivity.class.getDeclaredMethod("getCutOffLimit");
        limit.setAccessible(true);
        TextView cutOff = activity.findViewById(R.id.et_acceleration);
        cutOff.setText("0.5");
        assertEquals("red", limit.invoke(activity));
        cutOff.setText("0");
        assertEquals("green", limit.invoke(activity));
        cutOff.setText("");
        assertEquals("", limit.invoke(activity));
    }

    @Test
    public void refusalsStartNoTrip() {
        // With an empty cut-off the tap stops at a Snackbar and asks for no permission.
        activity.findViewById(R.id.ll_activate_button).performClick();
        assertEquals("Please fill the Cut off field", snackbar());
        assertNull(shadowOf(activity).getLastRequestedPermission());

        // A denied permission ends in its own Snackbar.
        pressStart("10", false);
        assertEquals("Location Permission Denied", snackbar());

        // A cancelled result for code 4000 shows the no-location dialog, leaves the start label in
        // place and registers no sensor listener.
        activity.onActivityResult(4000, Activity.RESULT_CANCELED, null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.lbl_telematics_no_location), shadowOf(dialog).getMessage().toString());
        assertEquals(activity.getString(R.string.cos_dlg_start_trip), text(R.id.tv_trip_button));
        assertFalse(shadowOf(sensors).hasListener(activity));
    }

    @Test
    public void historySaysWhenThereAreNoTripsOrTheCallFails() {
        TelematicsHistoryActivity history = Robolectric.buildActivity(TelematicsHistoryActivity.class).setup().get();
        TextView message = history.findViewById(R.id.tv_telematics_history_message);
        // The stub has no trips, so after loading the screen shows the empty message.
        TestHost.await(() -> message.getVisibility() == View.VISIBLE);
        assertEquals(history.getString(R.string.lbl_telematics_history_empty), message.getText().toString());

        // With the stub stopped the history request fails, and the screen shows the error message
        // in the same view.
        stub.stop();
        history = Robolectric.buildActivity(TelematicsHistoryActivity.class).setup().get();
        TextView failed = history.findViewById(R.id.tv_telematics_history_message);
        TestHost.await(() -> failed.getVisibility() == View.VISIBLE);
        assertEquals(history.getString(R.string.lbl_telematics_history_error), failed.getText().toString());
    }
}
