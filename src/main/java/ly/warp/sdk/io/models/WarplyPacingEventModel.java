package ly.warp.sdk.io.models;

/** The step counter was started (visible) or stopped. */
public class WarplyPacingEventModel {

    /**
     * False until setVisible is called. Unset and stopped look the same.
     */
    private boolean visible;

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
