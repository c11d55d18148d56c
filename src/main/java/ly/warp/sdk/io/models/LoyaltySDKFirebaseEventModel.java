package ly.warp.sdk.io.models;

import java.util.HashMap;

/** An analytics event, with its parameters, that the host forwards to its analytics service. */
public class LoyaltySDKFirebaseEventModel {

    private String eventName;
    /**
     * Never null. getParameters hands out this map itself, so a caller's changes show in the
     * event.
     */
    private final HashMap<String, Object> parameters = new HashMap<>();

    public String getEventName() {
        return eventName;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public HashMap<String, Object> getParameters() {
        return parameters;
    }

    public void setParameter(String key, Object value) {
        // A repeated key replaces the earlier value.
        parameters.put(key, value);
    }
}
