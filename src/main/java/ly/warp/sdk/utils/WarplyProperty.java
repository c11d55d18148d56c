/*
 * Reads string settings from the host app's manifest meta-data through the package manager. Each
 * public getter passes its key constant to the one private lookup, which fetches the application
 * info again on every call.
 */
package ly.warp.sdk.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * The settings the host app declares as {@code <meta-data>} in its manifest.
 */
public class WarplyProperty {

    public static final String BASE_URL = "ly.warp.sdk.BASE_URL";
    public static final String APP_UUID = "ly.warp.sdk.APP_UUID";
    public static final String WEB_ID = "ly.warp.sdk.WEB_ID";
    public static final String SIGNATURE_KEY = "ly.warp.sdk.SIGNATURE_KEY";
    public static final String DL_URL_SCHEME = "ly.warp.sdk.DL_URL_SCHEME";
    public static final String WEB_ACTION_HANDLER = "ly.warp.sdk.WEB_ACTION_HANDLER";

    /**
     * Returns null when the app has no meta-data or the key is absent. It also returns null when
     * the value was declared as a number or boolean, since Bundle.getString gives null for a
     * mapping of another type.
     */
    private static String get(Context context, String name) {
        try {
            Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            return metaData == null ? null : metaData.getString(name);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static String getBaseUrl(Context context) {
        return get(context, BASE_URL);
    }

    public static String getAppUuid(Context context) {
        return get(context, APP_UUID);
    }

    public static String getWebId(Context context) {
        return get(context, WEB_ID);
    }

    public static String getSignatureKey(Context context) {
        return get(context, SIGNATURE_KEY);
    }

    public static String getDlUrlScheme(Context context) {
        return get(context, DL_URL_SCHEME);
    }

    /**
     * Returns only the class name string; loading and instantiating the class is left to the
     * caller.
     */
    public static String getWebActionListenerClassName(Context context) {
        return get(context, WEB_ACTION_HANDLER);
    }
}
