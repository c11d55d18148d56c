/*
 * Static helpers over the SDK's private shared preferences, debug-gated logging and the manifest
 * settings. The user flags are written with apply, so they are readable at once in the same
 * process while the disk write happens later. getWebviewParams combines the manifest settings with
 * the tokens in WarplyDBHelper into one JSON string for the web page.
 */
package ly.warp.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import ly.warp.sdk.db.WarplyDBHelper;
import ly.warp.sdk.utils.constants.WarpConstants;

import org.json.JSONException;
import org.json.JSONObject;

public class WarpUtils {

    private static final String TAG = "WarplySDK";
    private static final String PREFERENCES_NAME = "ly.warp.sdk.preferences";
    private static final String KEY_NON_TELCO = "user_non_telco";
    private static final String KEY_USER_TAG = "user_tag";

    /**
     * Every call opens the same named file in MODE_PRIVATE; Android caches the instance, so
     * repeated calls are cheap.
     */
    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static void log(String message) {
        if (WarpConstants.DEBUG) {
            Log.i(TAG, message);
        }
    }

    public static void warn(String message, Throwable throwable) {
        if (WarpConstants.DEBUG) {
            Log.w(TAG, message, throwable);
        }
    }

    public static void setUserNonTelco(Context context, boolean nonTelco) {
        getPreferences(context).edit().putBoolean(KEY_NON_TELCO, nonTelco).apply();
    }

    public static boolean getUserNonTelco(Context context) {
        // Returns false when nothing was stored.
        return getPreferences(context).getBoolean(KEY_NON_TELCO, false);
    }

    public static void setUserTag(Context context, String tag) {
        getPreferences(context).edit().putString(KEY_USER_TAG, tag).apply();
    }

    public static String getUserTag(Context context) {
        // Returns an empty string when no badge was stored.
        return getPreferences(context).getString(KEY_USER_TAG, "");
    }

    public static String getWebId(Context context) {
        return WarplyProperty.getWebId(context);
    }

    /**
     * What the web page receives in passParams: what it needs to call the server itself.
     */
    public static String getWebviewParams(Context context) {
        JSONObject params = new JSONObject();
        WarplyDBHelper db = WarplyDBHelper.getInstance(context);
        try {
            // putOpt leaves out a key whose value is null, so a missing setting or token is absent
            // from the JSON rather than present as null.
            params.putOpt("app_uuid", WarplyProperty.getAppUuid(context));
            params.putOpt("web_id", getWebId(context));
            params.putOpt("base_url", WarplyProperty.getBaseUrl(context));
            params.putOpt("access_token", db.getAccessToken());
            params.putOpt("refresh_token", db.getRefreshToken());
        } catch (JSONException e) {
            // On an exception, the keys added before it are still returned.
            warn("Webview params could not be built", e);
        }
        return params.toString();
    }
}
