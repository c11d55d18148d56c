package ly.warp.sdk.utils.managers;

import android.content.Context;

import ly.warp.sdk.io.callbacks.CallbackReceiver;
import ly.warp.sdk.utils.WarpUtils;

import org.json.JSONObject;

/**
 * Sends analytics events to the loyalty server, signed as WarplyManager's calls are. Nobody
 * waits for the answer; a failure is only logged.
 */
public class WarplyAnalyticsManager {

    /**
     * One receiver is shared by every event; success is ignored and failure is only logged.
     */
    private static final CallbackReceiver<JSONObject> LOG = new CallbackReceiver<JSONObject>() {
        @Override
        public void onSuccess(JSONObject result) {
        }

        @Override
        public void onFailure(int errorCode) {
            WarpUtils.log("Analytics event not sent: " + errorCode);
        }
    };

    /** A screen view or tap, e.g. ("click", "LoyaltyWalletScreen:DealsBanner"). */
    public static void logTrackersEvent(Context context, String eventType, String eventName) {
        // Trackers events always go with empty metadata and urgent false.
        send(eventType, eventName, new JSONObject(), false);
    }

    /** An action the user took in a web page, e.g. ("TEL", "NB_CUSTOM_ACTION", metadata). */
    public static void logUrgentEvent(String eventId, String pageId, JSONObject metadata) {
        // The only difference from trackers events is the caller's metadata and urgent true.
        send(eventId, pageId, metadata, true);
    }

    private static void send(String type, String name, JSONObject metadata, boolean urgent) {
        WarplyManager.post(false, "event", () -> new JSONObject().put("type", type).put("name", name)
                .put("metadata", metadata).put("urgent", urgent), LOG, null);
    }
}
