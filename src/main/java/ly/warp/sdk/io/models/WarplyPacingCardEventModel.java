package ly.warp.sdk.io.models;

/** The web page turned its steps widget on or off. */
public class WarplyPacingCardEventModel {

    /**
     * False until setVisible is called. Unset and hidden look the same.
     */
    private boolean visible;

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
