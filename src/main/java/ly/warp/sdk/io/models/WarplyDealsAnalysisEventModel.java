package ly.warp.sdk.io.models;

/** The wallet's deals banner was tapped. */
public class WarplyDealsAnalysisEventModel {

    /**
     * False until setPressed is called. Unset and false look the same.
     */
    private boolean pressed;

    public boolean isPressed() {
        return pressed;
    }

    public void setPressed(boolean pressed) {
        this.pressed = pressed;
    }
}
