package ly.warp.sdk.io.models;

/** An event the host forwards to its monitoring service. */
public class LoyaltySDKDynatraceEventModel {

    /**
     * Null until setEventName is called. The model carries nothing else.
     */
    private String eventName;

    public String getEventName() {
        return eventName;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }
}
