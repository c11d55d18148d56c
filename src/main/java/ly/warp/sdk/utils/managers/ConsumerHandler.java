/*
 * Handles the result of the consumer fetch. The consumer is stored in WarplyManagerHelper, and its
 * profile metadata sets the nonTelco flag and user tag in preferences. When steps_enabled is true
 * and WarplyHealthService is not running, the service is started and a pacing-visible event is
 * posted. A failed fetch changes nothing.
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

class ConsumerHandler implements CallbackReceiver<Consumer> {

    final ConsumerCall parent;

    ConsumerHandler(ConsumerCall parent) {
        this.parent = parent;
    }

    @Override
    public void onSuccess(Consumer consumer) {
        // This runs before the null check, so a null result clears the stored consumer and leaves
        // the flags, tag and service as they were.
        WarplyManagerHelper.setConsumerInternal(consumer);

        if (consumer != null) {
            JSONObject profMetadata = WarpJSONParser.getJSONFromString(consumer.getProfileMetadata());
            // A missing or unparsable profile, or a missing key, writes false so an earlier true
            // does not persist; optBoolean reads the strings true and false as well.
            if (profMetadata != null && profMetadata.has("nonTelco")) {
                WarpUtils.setUserNonTelco(Warply.getWarplyContext(), profMetadata.optBoolean("nonTelco"));
            } else {
                WarpUtils.setUserNonTelco(Warply.getWarplyContext(), false);
            }
        }
        if (consumer != null) {
            JSONObject profMetadata = WarpJSONParser.getJSONFromString(consumer.getProfileMetadata());
            if (profMetadata != null) {
                if (profMetadata.has("badge")) {
                    // The tag changes only when badge is present; otherwise the stored one stays.
                    WarpUtils.setUserTag(Warply.getWarplyContext(), profMetadata.optString("badge"));
                }
                if (profMetadata.has("steps_enabled")) {
                    if (profMetadata.optBoolean("steps_enabled")) {
                        // Skipping when the service is running avoids a second start; a false
                        // steps_enabled does not stop a running service here.
                        if (!WarplyManager.isMyServiceRunning(WarplyHealthService.class)) {
                            Intent stepsServiceIntent = new Intent(Warply.getWarplyContext(), WarplyHealthService.class);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                AlarmManager mgr = (AlarmManager) Warply.getWarplyContext().getSystemService(Context.ALARM_SERVICE);
                                // FLAG_ONE_SHOT makes the intent usable once; the alarm fires 1000
                                // ms after the current elapsed-realtime clock and wakes the device
                                // if needed.
                                PendingIntent pi = PendingIntent.getService(Warply.getWarplyContext(), 2002, stepsServiceIntent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_ONE_SHOT);
                                mgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 1000, pi);
                            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                // On Android 8 to 11, the service must call startForeground soon
                                // after this, which its onCreate does.
                                Warply.getWarplyContext().startForegroundService(stepsServiceIntent);
                            } else {
                                Warply.getWarplyContext().startService(stepsServiceIntent);
                            }
                            // Show widget
                            WarplyPacingEventModel pacingVisible = new WarplyPacingEventModel();
                            pacingVisible.setVisible(true);
                            EventBus.getDefault().post(new WarplyEventBusManager(pacingVisible));
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onFailure(int status) {
    }
}
