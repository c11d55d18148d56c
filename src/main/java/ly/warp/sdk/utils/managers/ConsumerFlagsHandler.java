/*
 * Applies a fetched consumer profile. It stores the consumer in WarplyManagerHelper and saves the
 * nonTelco flag and the badge from the profile metadata in preferences. It starts the
 * step-counting service when steps_enabled is true and the service is not already running.
 * Failures are ignored.
 */
package ly.warp.sdk.utils.managers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import ly.warp.sdk.Warply;
import ly.warp.sdk.io.callbacks.CallbackReceiver;
import ly.warp.sdk.io.models.Consumer;
import ly.warp.sdk.io.models.WarplyPacingEventModel;
import ly.warp.sdk.services.WarplyHealthService;
import ly.warp.sdk.utils.WarpJSONParser;
import ly.warp.sdk.utils.WarpUtils;
import ly.warp.sdk.utils.WarplyManagerHelper;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

class ConsumerFlagsHandler implements CallbackReceiver<Consumer> {

    ConsumerFlagsHandler() {
    }

    @Override
    public void onSuccess(Consumer result) {
        // The consumer is stored even when null, which clears the previous one; the flag and
        // service steps below are then skipped.
        WarplyManagerHelper.setConsumerInternal(result);
        if (result != null) {
            JSONObject profMetadata = WarpJSONParser.getJSONFromString(result.getProfileMetadata());
            // Missing or unparsable metadata, or a missing key, resets nonTelco to false, so a
            // stored true does not carry over to a new profile.
            if (profMetadata == null || !profMetadata.has("nonTelco")) {
                WarpUtils.setUserNonTelco(Warply.getWarplyContext(), false);
            } else {
                // optBoolean also accepts the strings true and false, and gives false for any
                // other value.
                WarpUtils.setUserNonTelco(Warply.getWarplyContext(), profMetadata.optBoolean("nonTelco"));
            }
        }
        if (result != null) {
            JSONObject profMetadata = WarpJSONParser.getJSONFromString(result.getProfileMetadata());
            if (profMetadata != null) {
                if (profMetadata.has("badge")) {
                    // Without a badge key, the previously stored tag is kept.
                    WarpUtils.setUserTag(Warply.getWarplyContext(), profMetadata.optString("badge"));
                }
                if (profMetadata.has("steps_enabled") && profMetadata.optBoolean("steps_enabled") && !WarplyManager.isMyServiceRunning(WarplyHealthService.class)) {
                    Intent stepsServiceIntent = new Intent(Warply.getWarplyContext(), WarplyHealthService.class);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        AlarmManager mgr = (AlarmManager) Warply.getWarplyContext().getSystemService(Context.ALARM_SERVICE);
                        // FLAG_ONE_SHOT lets the pending intent fire once; on Android 12 and
                        // later, where this branch runs, a mutability flag must be given.
                        PendingIntent pi = PendingIntent.getService(Warply.getWarplyContext(), 2002, stepsServiceIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_ONE_SHOT);
                        // An elapsed-realtime alarm, matching the elapsedRealtime base; 1000 ms
                        // gives the one second delay.
                        mgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 1000L, pi);
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        Warply.getWarplyContext().startForegroundService(stepsServiceIntent);
                    } else {
                        Warply.getWarplyContext().startService(stepsServiceIntent);
                    }
                    // This is posted as soon as the start is requested, so on Android 12 and later
                    // the widget shows about a second before the alarm starts the service.
                    WarplyPacingEventModel pacingVisible = new WarplyPacingEventModel();
                    pacingVisible.setVisible(true);
                    EventBus.getDefault().post(new WarplyEventBusManager(pacingVisible));
                }
            }
        }
    }

    @Override
    public void onFailure(int status) {
    }
}
