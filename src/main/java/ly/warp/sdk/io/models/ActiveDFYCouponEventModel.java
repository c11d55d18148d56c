package ly.warp.sdk.io.models;

/** The wallet's active deals badge was tapped. */
public class ActiveDFYCouponEventModel {

    /**
     * False until setPressed is called.
     */
    private boolean pressed;

    public boolean isPressed() {
        return pressed;
    }

    public void setPressed(boolean pressed) {
        this.pressed = pressed;
    }
}
