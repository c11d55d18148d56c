package ly.warp.sdk.io.models;

/** The web page activated a unified coupon. */
public class WarplyUnifiedActivatedEventModel {

    /**
     * False until setActivated is called. Unset and false look the same.
     */
    private boolean activated;

    public boolean isActivated() {
        return activated;
    }

    public void setActivated(boolean activated) {
        this.activated = activated;
    }
}
