/*
 * Runs as a started foreground service that counts steps from the step-detector sensor into static
 * counters on WarplyManagerHelper. onCreate creates the notification channel on Android 8 and
 * later, shows the ongoing notification and registers the listener. Each sensor event then adds
 * one step and its length. onDestroy unregisters the listener, and nothing binds to the service;
 * ConsumerHandler and ConsumerFlagsHandler start it when the profile enables steps.
 */
package ly.warp.sdk.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import ly.warp.sdk.R;
import ly.warp.sdk.utils.WarplyManagerHelper;

/**
 * Counts the user's steps while it runs, in the foreground, into
 * {@link WarplyManagerHelper#mStepsWebview} and {@link WarplyManagerHelper#mMetersWebview},
 * which the web page receives.
 */
public class WarplyHealthService extends Service implements SensorEventListener {

    /**
     * These are the channel and notification id of the ongoing step notification; startForeground
     * needs a non-zero id.
     */
    private static final String CHANNEL_ID = "ly.warp.sdk.steps";
    private static final int NOTIFICATION_ID = 2002;

    /** The length of one step, in meters. */
    static final double STEP_LENGTH_METERS = 0.75;

    private SensorManager mSensorManager;

    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.lbl_steps_channel), NotificationManager.IMPORTANCE_LOW);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_menu_directions)
                .setContentTitle(getString(R.string.lbl_steps_title))
                .setContentText(getString(R.string.lbl_steps_message))
                .setOngoing(true)
                .build();
        // This is called in onCreate because a service started with startForegroundService must
        // call startForeground within a short time.
        startForeground(NOTIFICATION_ID, notification);

        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // SENSOR_DELAY_NORMAL only sets the reporting rate; the step detector sends one event per
        // detected step.
        mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR),
                SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        WarplyManagerHelper.mStepsWebview++;
        // Example: four events give 4 steps and 4 × 0.75 = 3.0 meters.
        WarplyManagerHelper.mMetersWebview += STEP_LENGTH_METERS;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onDestroy() {
        mSensorManager.unregisterListener(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
