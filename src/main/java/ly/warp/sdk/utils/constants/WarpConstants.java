package ly.warp.sdk.utils.constants;

/**
 * WarpUtils.log and warn read this; with false they print nothing.
 */
public class WarpConstants {

    /** Turns on the SDK's logs and stack traces. */
    public static final boolean DEBUG = true;
}
