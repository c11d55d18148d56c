/*
 * Checks the step-counting service under Robolectric. Creating it must put it in the foreground
 * with a notification whose channel is registered, and attach a listener to the step detector
 * added to the shadow sensor manager. Step events sent to that listener are counted into the
 * shared step and meter counters, and destroying the service removes the listener.
 */
package ly.warp.sdk.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import ly.warp.sdk.utils.WarplyManagerHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class WarplyHealthServiceTest {

    @Test
    public void countsEachDetectedStepInTheForegroundUntilDestroyed() {
        Context app = RuntimeEnvironment.getApplication();
        ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        Sensor stepDetector = ShadowSensor.newInstance(Sensor.TYPE_STEP_DETECTOR);
        sensors.addSensor(stepDetector);
        // The counters are static, so they are zeroed first to keep steps from earlier tests out.
        WarplyManagerHelper.mStepsWebview = 0;
        WarplyManagerHelper.mMetersWebview = 0;

        ServiceController<WarplyHealthService> controller = Robolectric.buildService(WarplyHealthService.class).create();
        WarplyHealthService service = controller.get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel(notification.getChannelId()));
        assertTrue(sensors.hasListener(service, stepDetector));

        for (int i = 0; i < 3; i++) {
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(stepDetector).setValues(new float[]{1f}).build());
        }
        // Each event with value 1 counts one step: three events give 3 steps and 3 ×
        // STEP_LENGTH_METERS meters. The meters are compared with a small tolerance because they
        // are a floating-point sum.
        assertEquals(3, WarplyManagerHelper.mStepsWebview);
        assertEquals(3 * WarplyHealthService.STEP_LENGTH_METERS, WarplyManagerHelper.mMetersWebview, 1e-9);

        controller.destroy();
        // Destroying the service must drop its listener.
        assertFalse(sensors.hasListener(service));
    }
}
