package ly.warp.sdk;

import android.content.Context;

/**
 * The SDK's entry point: the host app calls {@link #init(Context)} once, before it starts any
 * screen or calls {@code WarplyManager}.
 */
public class Warply {

    private static Context sContext;

    public static void init(Context context) {
        // The application context, so a screen passed in is never held alive.
        sContext = context.getApplicationContext();
    }

    /**
     * Null until init has run.
     */
    public static Context getWarplyContext() {
        return sContext;
    }
}
