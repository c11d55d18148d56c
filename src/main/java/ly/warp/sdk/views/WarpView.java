/*
 * Hosts the loyalty web pages in a WebView and turns their link taps and script messages into
 * native actions, app events and geolocation answers. loadWarpUrl marks the loaded site's origin
 * as trusted, and the web view client updates pageOrigin at every page start. The script bridge
 * acts on a message only while those two origins match. Link taps pass through
 * shouldOverrideUrlLoading, which tries the configured handlers before matching the scheme to
 * dial, SMS, mail, store, deep-link and intent actions. A geolocation prompt runs through a
 * dialog, checkForPermissions, a permission request or enableLocationSettings, and onMessageEvent,
 * with geolocationOrigin and geolocationCallback holding the pending request between those steps.
 */
package ly.warp.sdk.views;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import ly.warp.sdk.R;
import ly.warp.sdk.Warply;
import ly.warp.sdk.activities.LoyaltyWallet;
import ly.warp.sdk.activities.WarpViewActivity;
import ly.warp.sdk.db.WarplyDBHelper;
import ly.warp.sdk.io.models.CouponEventModel;
import ly.warp.sdk.io.models.LoyaltySDKDynatraceEventModel;
import ly.warp.sdk.io.models.LoyaltySDKFirebaseEventModel;
import ly.warp.sdk.io.models.QuestionnaireEventModel;
import ly.warp.sdk.io.models.RefreshUnifiedCouponsEventModel;
import ly.warp.sdk.io.models.WarplyCCMSEnabledModel;
import ly.warp.sdk.io.models.WarplyPacingCardEventModel;
import ly.warp.sdk.io.models.WarplyPacingEventModel;
import ly.warp.sdk.io.models.WarplyUnifiedActivatedEventModel;
import ly.warp.sdk.services.WarplyHealthService;
import ly.warp.sdk.utils.WarpUtils;
import ly.warp.sdk.utils.WarplyManagerHelper;
import ly.warp.sdk.utils.WarplyProperty;
import ly.warp.sdk.utils.WarplyUrlHandler;
import ly.warp.sdk.utils.constants.WarpConstants;
import ly.warp.sdk.utils.managers.WarplyAnalyticsManager;
import ly.warp.sdk.utils.managers.WarplyEventBusManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only the activity constructor observes the process lifecycle, so only views built that way
 * register with EventBus in onStart and get permission and settings results in onMessageEvent.
 * Views made from XML or a plain context still load pages and take bridge messages, but they never
 * receive those results.
 */
public class WarpView extends WebView implements DefaultLifecycleObserver {

    /**
     * Gets every progress value that WarplyWebChromeClient.onProgressChanged receives, after the
     * default handling has run; at most one listener is held.
     */
    public interface ProgressChangeListener {
        void onProgressChanged(WebView webview, int newProgress);
    }


    /**
     * shouldOverrideUrlLoading matches these schemes; all of them except the market scheme are
     * compared ignoring case.
     */
    private static final String URL_ACTION_TEL = "tel";
    private static final String URL_ACTION_SMS = "sms";
    private static final String URL_ACTION_RSMS = "rsms";
    private static final String URL_ACTION_MAIL = "mailto";
    private static final String URL_ACTION_MARKET = "market";
    private static final String URL_ACTION_INTENT = "intent";
    /**
     * Matched against the URL authority rather than the scheme, so a https link to the store opens
     * through actionMarket instead of loading inside the page.
     */
    private static final String URL_ACTION_MARKET_AUTHORITY = "play.google.com";

    private static final String TAG_STEPS_WORKER = "ly.warp.sdk.services.WarplyHealthService";

    /**
     * Built by reflection in initCustomActionHandler from a configured class name and checked
     * before mInternalUrlHandler; it stays null when no class is configured or loading the class
     * fails.
     */
    private WarplyUrlHandler mExternalUrlHandler;
    /**
     * Set only through setWarplyUrlHandler and asked only after mExternalUrlHandler has declined
     * the URL.
     */
    private WarplyUrlHandler mInternalUrlHandler;
    private ProgressChangeListener mProgressListener;

    /**
     * Set by loadWarpSessionUUID and added to custom-action analytics; while it is null, putOpt
     * leaves the session_uuid key out of the metadata.
     */
    private String sessionUUID;
    // Only pages of the site that the SDK loaded may message the app through the bridge.
    private String trustedOrigin;
    /**
     * Written on the UI thread by onPageStarted and loadWarpUrl and read by sendMessage, which
     * runs on the WebView's bridge thread, so the field is volatile to keep the latest origin
     * visible to that thread.
     */
    private volatile String pageOrigin;
    /**
     * Holds the origin of the geolocation request that is waiting for an answer;
     * checkForPermissions sets it, and onMessageEvent and enableLocationSettings answer with it.
     */
    private String geolocationOrigin = "";
    /**
     * Non-null only when the activity constructor was used; permission requests, settings dialogs
     * and the wallet launch run against it.
     */
    private Activity mWarpActivity;
    /**
     * Callback for the pending geolocation request; it is replaced on every new prompt, so only
     * the newest request can be answered.
     */
    private GeolocationPermissions.Callback geolocationCallback;

    /**
     * Delegates with no attributes, so the view gets the same init as when it is built from XML.
     */
    public WarpView(final Context context) {
        this(context, null);
    }

    public WarpView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Passes a null AttributeSet and stores the activity before init runs; registering with
     * ProcessLifecycleOwner is what later brings onStart and the EventBus registration.
     */
    public WarpView(Context context, Activity activity, boolean isActivity) {
        super(context, null);

        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);

        mWarpActivity = activity;
        init();
    }

    public WarpView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Runs from every constructor and configures the settings, the script bridge, both clients and
     * the URL handler before any page loads.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void init() {

        setOverScrollMode(OVER_SCROLL_NEVER);
        setFadingEdgeLength(0);

        WebSettings settings = getSettings();
        settings.setAppCacheEnabled(true);
        settings.setJavaScriptEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setGeolocationDatabasePath(getContext().getCacheDir().getAbsolutePath());
        settings.setGeolocationEnabled(true);
        settings.setBuiltInZoomControls(false);
        settings.setAllowContentAccess(true);
        settings.setLoadWithOverviewMode(true);
        settings.setAllowFileAccess(true);

        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setAllowFileAccessFromFileURLs(true);
        settings.setAllowUniversalAccessFromFileURLs(true);

        settings.setSupportMultipleWindows(true);

        // Exposes JSInterface to page scripts under the given name; its only method, sendMessage,
        // filters calls by origin.
        addJavascriptInterface(new JSInterface(), "Cosmote");
        // A transparent background lets the host layout show through until the page paints.
        setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.transparent));
        setWebViewClient(new WarplyWebViewClient());
        setWebChromeClient(new WarplyWebChromeClient());


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Remote content debugging is switched on only when the app's own ApplicationInfo has
            // FLAG_DEBUGGABLE set; the bitwise AND isolates that single flag.
            if (0 != (getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)) {
                WebView.setWebContentsDebuggingEnabled(true);
            }
        }
        // Runs last, so a handler that fails to load leaves the view fully configured and only
        // mExternalUrlHandler null.
        initCustomActionHandler();
    }

    /**
     * Compares class names against the running-service list from ActivityManager; it is used so
     * that the steps shortcut does not start WarplyHealthService a second time.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }



    /**
     * Checks for a {@link ly.warp.sdk.utils.WarplyProperty} containing a class name
     * for an implementation of the {@link WarplyUrlHandler} interface, and instantiates
     * a mExternalUrlHandler if found
     */
    private void initCustomActionHandler() {
        // An empty or missing property ends the setup here, and link handling then uses only the
        // internal handler and the built-in schemes.
        String actionHandlerName = WarplyProperty.getWebActionListenerClassName(getContext());
        if (TextUtils.isEmpty(actionHandlerName)) {
            return;
        }

        // prepend package name if starting with a dot
        if (actionHandlerName.startsWith(".")) {
            // A short name is resolved against the app package; for example ".MyHandler" in
            // package com.example.app becomes com.example.app.MyHandler.
            actionHandlerName = getContext().getPackageName().concat(actionHandlerName);
        }

        try {
            // newInstance needs an accessible no-argument constructor; each caught failure is only
            // logged, and the handler stays null.
            Class<?> cls = Class.forName(actionHandlerName);
            mExternalUrlHandler = (WarplyUrlHandler)cls.newInstance();
        } catch (ClassNotFoundException ex) {
            WarpUtils.warn("Warply action handler class was not found", ex);
        } catch (ClassCastException ex) {
            WarpUtils.warn("Warply action handler does not implement the correct interface", ex);
        } catch (InstantiationException ex) {
            WarpUtils.warn("Warply action handler could not be instantiated, maybe missing default constructor", ex);
        } catch (IllegalAccessException ex) {
            WarpUtils.warn("Warply action handler could not be accessed", ex);
        }
    }

    /**
     * ACTION_DIAL fills in the dialer without placing a call. The analytics event is logged only
     * after startActivity returns, so a device with no dialer logs nothing.
     */
    private void actionTel(Uri uri) {
        try {
            getContext().startActivity(new Intent(Intent.ACTION_DIAL).setData(uri));
            try {
                JSONObject metadata = new JSONObject();
                metadata.putOpt("session_uuid", sessionUUID);
                // The result is sent as a one-element array, the same shape actionSMS and
                // actionMail use.
                JSONArray results = new JSONArray("[\"call_clicked\"]");
                metadata.putOpt("result", results);

                WarplyAnalyticsManager.logUrgentEvent("TEL", "NB_CUSTOM_ACTION", metadata);
            } catch (JSONException ex) {
                if (WarpConstants.DEBUG) {
                    ex.printStackTrace();
                }
            }
        } catch (ActivityNotFoundException ex) {
            if (WarpConstants.DEBUG) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Only logs the link; returning true from shouldOverrideUrlLoading still keeps the WebView
     * from loading it.
     */
    private void actionRSMS(Uri uri) {
        WarpUtils.log(uri.toString());
    }

    private void actionSMS(Uri uri) {
        String host = uri.getHost();
        // an opaque link (sms:number?body=...) has no host: its number comes before the query
        host = host == null ? uri.getSchemeSpecificPart().split("\\?")[0] : host;
        Map<String, String> params = splitQuery(uri);
        String body = params.get("body");
        body = body == null ? "" : body;

        try {
            final Intent i = new Intent(Intent.ACTION_VIEW);
            // The number is rebuilt as a bare sms: URI, and the text goes in the sms_body extra
            // instead of the query.
            i.setData(Uri.parse("sms:" + host));
            i.putExtra("sms_body", body);
            getContext().startActivity(i);
            try {
                JSONObject metadata = new JSONObject();
                metadata.putOpt("session_uuid", sessionUUID);
                JSONArray results = new JSONArray("[\"sms_prompt_clicked\"]");
                metadata.putOpt("result", results);

                WarpUtils.log(metadata.toString());

                WarplyAnalyticsManager.logUrgentEvent("SMS", "NB_CUSTOM_ACTION", metadata);
            } catch (JSONException ex) {
                WarpUtils.log(ex.toString());
            }
        } catch(ActivityNotFoundException ex) {
            if (WarpConstants.DEBUG) {
                ex.printStackTrace();
            }
        }
    }

    private void actionMail(Uri uri) {
        Map<String, String> params = splitQuery(uri); // mailto:address?subject=""&body=""
        String subject = params.get("subject");
        subject = subject == null ? "" : subject;

        String body = params.get("body");
        body = body == null ? "" : body;

        try {
            final Intent i = new Intent(Intent.ACTION_SEND);
            // EXTRA_EMAIL takes an array of addresses, so the single recipient is wrapped in a
            // one-element array.
            i.putExtra(Intent.EXTRA_EMAIL, new String[]{uri.getSchemeSpecificPart().split("\\?")[0]});
            i.putExtra(Intent.EXTRA_SUBJECT, subject);
            i.putExtra(Intent.EXTRA_TEXT, body);
            i.setData(Uri.parse("mailto:"));
            i.setType("text/plain");

            getContext().startActivity(i);
            try {
                JSONObject metadata = new JSONObject();
                metadata.putOpt("session_uuid", sessionUUID);
                JSONArray results = new JSONArray("[\"mailto_prompt_clicked\"]");
                metadata.putOpt("result", results);

                WarpUtils.log(metadata.toString());

                WarplyAnalyticsManager.logUrgentEvent("MAIL_TO", "NB_CUSTOM_ACTION", metadata);
            } catch (JSONException ex) {
                WarpUtils.log(ex.toString());
            }
        } catch(ActivityNotFoundException ex) {
            if (WarpConstants.DEBUG) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Handles both market: links and store web links and passes the URI on unchanged; unlike the
     * other actions it also logs the full URL.
     */
    private void actionMarket(Uri uri) {
        try {
            final Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(uri);
            getContext().startActivity(i);
            try {
                JSONObject metadata = new JSONObject();
                JSONArray results = new JSONArray("[\"PLAYSTORE\"]");
                metadata.putOpt("result", results);
                metadata.putOpt("session_uuid", sessionUUID);
                metadata.putOpt("url", uri.toString());

                WarplyAnalyticsManager.logUrgentEvent("APP_DOWNLOAD", "NB_CUSTOM_ACTION", metadata);
            } catch(JSONException ex) {
                if (WarpConstants.DEBUG) {
                    ex.printStackTrace();
                }
            }
        } catch(ActivityNotFoundException ex) {
            if (WarpConstants.DEBUG) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Splits the query on '&' and '=' and URL-decodes each side; pairs with no '=' and empty
     * pieces are skipped. For example "a=1&b=x+y&c&&a=2" gives {a=2, b="x y"}: '+' decodes to a
     * space, and the repeated key keeps its first position but takes the last value.
     */
    private Map<String, String> splitQuery(Uri uri) {
        Map<String, String> queryPairs = new LinkedHashMap<>();
        String query = uri.getQuery();
        if (query == null) {
            return queryPairs;
        }
        String[] pairs = query.split("&");
        for (String pair : pairs) {
            if (!TextUtils.isEmpty(pair)) {
                int idx = pair.indexOf("=");
                if (idx != -1) {
                    try {
                        queryPairs.put(URLDecoder.decode(pair.substring(0, idx), "UTF-8"), URLDecoder.decode(pair.substring(idx + 1), "UTF-8"));
                    } catch (UnsupportedEncodingException ex) {
                        if(WarpConstants.DEBUG) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
        }
        return queryPairs;
    }

    private static String originOf(String url) {
        Uri uri = Uri.parse(url);
        return uri.getScheme() + "://" + uri.getHost();
    }

    private class WarplyWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Runs for each top-level page start, so after navigation to another site the bridge
            // ignores messages until a page of the trusted origin starts again.
            pageOrigin = originOf(url);
        }

        /**
         * Uses the older String-based error callback. The failed page is replaced with a blank
         * one, and onPageFinished then clears history once that blank page has loaded.
         */
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            WarpUtils.log("Error " + errorCode + " loading url " + failingUrl);
            WarpUtils.log("Error description " + description);

            // On API 18 and later a blank page is loaded; older versions use clearView instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                loadUrl("about:blank");
            } else {
                clearView();
            }
            Toast.makeText(getContext(), description, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle("Ειδοποίηση");
            builder.setMessage("Θα ανακατευθυνθείς σε σελίδα χωρίς έγκυρο πιστοποιητικό");
            builder.setPositiveButton("Συμφωνώ", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // a page without a valid certificate is never loaded
                    handler.cancel();
                }
            });
            builder.setNegativeButton("Άκυρο", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    handler.cancel();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }

        @Override
        public void onPageFinished(WebView view, String url) {

            // Sends the parameters from WarpUtils.getWebviewParams to the page's passParams
            // function after every finished page, about:blank included; the script result is
            // ignored.
            String scriptSource = "passParams(" + WarpUtils.getWebviewParams(getContext()) + ");";
            view.evaluateJavascript(scriptSource, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {

                }
            });

            // each page finish restarts the one meters loop instead of adding another
            WarpViewActivity.getMetersHandler().removeCallbacksAndMessages(null);
            // The first run comes 3000 ms after the page finishes and then repeats every 300 ms.
            // The handler comes from WarpViewActivity through a static call, so it is shared, and
            // a page finishing in another WarpView also cancels this loop.
            WarpViewActivity.getMetersHandler().postDelayed(new Runnable() {
                public void run() {
                    // Sends the current meters count and then zeroes both the step and meter
                    // counters. For example, a count of 12 sends passMeters(12), and unless the
                    // count changes, the next tick sends passMeters(0).
                    String scriptSourceMeters = "passMeters(" + WarplyManagerHelper.mMetersWebview + ");";
                    WarpView.this.evaluateJavascript(scriptSourceMeters, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {

                        }
                    });


                    WarplyManagerHelper.mStepsWebview = 0;
                    WarplyManagerHelper.mMetersWebview = 0;

                    WarpViewActivity.getMetersHandler().postDelayed(this, 300);

                }
            }, 3000);

            // Clearing history after the blank error page leaves it as the only entry, so back
            // navigation cannot return to the failed URL.
            if (url.contains("about:blank")) {
                clearHistory();
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String strUrl) {
            if (mExternalUrlHandler != null && mExternalUrlHandler.canHandleUrl(strUrl)) {
                mExternalUrlHandler.handleUrl(getContext(), strUrl);
                return true;
            }

            if (mInternalUrlHandler != null && mInternalUrlHandler.canHandleUrl(strUrl)) {
                mInternalUrlHandler.handleUrl(getContext(), strUrl);
                return true;
            }

            Uri uri = Uri.parse(strUrl);
            String scheme = uri.getScheme();
            String authority = uri.getAuthority();

            // Links with no scheme are left for the WebView to load normally.
            if (scheme == null) {
                return false;
            }

            if (scheme.equalsIgnoreCase(URL_ACTION_TEL)) {
                actionTel(uri);
                return true;
            }

            if (scheme.equalsIgnoreCase(URL_ACTION_RSMS)) {
                actionRSMS(uri);
                return true;
            }

            if (scheme.equalsIgnoreCase(URL_ACTION_SMS)) {
                actionSMS(uri);
                return true;
            }

            if (scheme.equalsIgnoreCase(URL_ACTION_MAIL)) {
                actionMail(uri);
                return true;
            }

            // Compared with equals, unlike the other schemes, so only a lowercase market: link
            // reaches this branch.
            if (scheme.equals(URL_ACTION_MARKET)) {
                actionMarket(uri);
                return true;
            }

            if (authority != null && authority.equalsIgnoreCase(URL_ACTION_MARKET_AUTHORITY)) {
                actionMarket(uri);
                return true;
            }

            // Links using the app's configured deep-link scheme are handed to the system; the link
            // is consumed even when no app can open it.
            if (scheme.equals(WarplyProperty.getDlUrlScheme(Warply.getWarplyContext()))) {

                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    getContext().startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    if (WarpConstants.DEBUG) {
                        ex.printStackTrace();
                    }
                }
                return true;
            }

            if(scheme.equalsIgnoreCase(URL_ACTION_INTENT)) {

                try {
                    Intent intent = Intent.parseUri(strUrl, Intent.URI_INTENT_SCHEME);

                    Uri intentData = intent.getData();
                    String data = intentData != null ? intentData.toString() : null;

                    // With no data URI, false lets the WebView try to load the intent: link
                    // itself.
                    if (TextUtils.isEmpty(data)) {
                        // do nothing
                        return false;
                    }

                    Uri webpage = Uri.parse(data);
                    Intent intentWebpage = new Intent(Intent.ACTION_VIEW, webpage);
                    getContext().startActivity(intentWebpage);
                    return true;

                } catch (URISyntaxException | ActivityNotFoundException e) {
                    return true;
                }

            }

            return false;
        }
    }

    private class WarplyWebChromeClient extends WebChromeClient {

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(getContext().getString(R.string.lbl_cosmote_webview_permission_title));
            builder.setMessage(getContext().getString(R.string.lbl_cosmote_webview_permission_message))
                    .setCancelable(false)
                    .setPositiveButton(getContext().getString(R.string.lbl_take_photo_accept), (dialog, id) -> {
                        checkForPermissions(origin, callback);
                    })
                    .setNegativeButton(getContext().getString(R.string.lbl_take_photo_decline),
                            (dialog, id) -> callback.invoke(origin, false, false));

            AlertDialog alert = builder.create();
            alert.show();
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            if (mProgressListener != null) {
                mProgressListener.onProgressChanged(view, newProgress);
            }
        }
    }

    public void setProgressChangeListener(ProgressChangeListener listener) {
        mProgressListener = listener;
    }

    /**
     * Replaces any earlier internal handler; it is asked only about URLs the external handler
     * declines.
     */
    public void setWarplyUrlHandler(WarplyUrlHandler handler) {
        this.mInternalUrlHandler = handler;
    }

    public void loadWarpSessionUUID(String sessionUUID) {
        if (!TextUtils.isEmpty(sessionUUID)) {
            this.sessionUUID = sessionUUID;
            loadWarpUrl(WarplyProperty.getBaseUrl(getContext()) + "/api/session/" + sessionUUID);
        }
    }

    public void loadWarpUrl(String url) {
        if (!TextUtils.isEmpty(url)) {
            WarpUtils.log("URL Loading: " + url);
            WarpUtils.log("Header: loyalty-web-id:" + WarpUtils.getWebId(this.getContext()));

            // Both origins are set before the load starts, so the bridge accepts messages right
            // away; the loaded site's origin becomes the only one trusted.
            trustedOrigin = pageOrigin = originOf(url);
            Map<String, String> headers = new HashMap<>();
            // The loyalty-web-id header is passed with this loadUrl call; links the page opens
            // later do not get it from here.
            headers.put("loyalty-web-id", WarpUtils.getWebId(this.getContext()));

            loadUrl(url, headers);
        }
    }

    /**
     * Returns the last non-empty id passed to loadWarpSessionUUID; a later loadWarpUrl does not
     * clear it.
     */
    public String getLastSessionUUID() {
        return sessionUUID;
    }

    /**
     * Page scripts call its methods on a WebView background thread rather than the UI thread;
     * replies go back to the app as EventBus posts, stored settings or started activities and
     * services.
     */
    public class JSInterface {
        @JavascriptInterface
        public void sendMessage(final String message) {

            // A message counts only if it contains "event" anywhere and comes from the trusted
            // origin, compared ignoring case. It is then read as colon-separated fields with the
            // action in the second field, as in "event:addUserTag:vip".
            if (message.contains("event") && trustedOrigin != null && trustedOrigin.equalsIgnoreCase(pageOrigin)) {

                // Because fields are split on ':', no argument can hold a colon, and String.split
                // drops trailing empty fields.
                String[] parts = message.split(":");
                if (parts.length < 2) {
                    return;
                }

                if (parts[1].equals("closeArtwork")) {
                    QuestionnaireEventModel questionnaireEvent = new QuestionnaireEventModel();
                    questionnaireEvent.setName(parts[1]);
                    EventBus.getDefault().post(new WarplyEventBusManager(questionnaireEvent));
                } else if (parts[1].equals("userAnswered")) {

                    // A missing argument clears the tag: "event:userAnswered:" splits to just two
                    // fields, parts[2] throws, and the tag is set to "".
                    try {
                        WarpUtils.setUserTag(Warply.getWarplyContext(), parts[2]);
                    } catch (IndexOutOfBoundsException e) {
                        WarpUtils.setUserTag(Warply.getWarplyContext(), "");
                    }

                } else if (parts[1].equals("addUserTag")) {
                    // Saves the tag and also posts it as a questionnaire event; with no argument,
                    // both use an empty string.
                    QuestionnaireEventModel questionnaireEvent = new QuestionnaireEventModel();

                    try {
                        questionnaireEvent.setName(parts[1]);
                        questionnaireEvent.setParameter(parts[2]);
                        WarpUtils.setUserTag(Warply.getWarplyContext(), parts[2]);

                        EventBus.getDefault().post(new WarplyEventBusManager(questionnaireEvent));
                    } catch (IndexOutOfBoundsException e) {
                        questionnaireEvent.setName(parts[1]);
                        questionnaireEvent.setParameter("");
                        WarpUtils.setUserTag(Warply.getWarplyContext(), "");
                        EventBus.getDefault().post(new WarplyEventBusManager(questionnaireEvent));
                    }

                } else if (parts[1].equals("couponRetrieved")) {
                    EventBus.getDefault().post(new WarplyEventBusManager(new CouponEventModel()));
                } else if (parts[1].equals("loyaltyWallet")){
                    // The intent's target is built against the live activity when there is one, or
                    // else the view's context; the launch itself always goes through getContext.
                    Intent intent = new Intent(mWarpActivity != null && !mWarpActivity.isFinishing() ? mWarpActivity : getContext(), LoyaltyWallet.class);
                    getContext().startActivity(intent);
                } else if (parts[1].equals("ccmsRetrieved")) {
                    WarplyCCMSEnabledModel ccmsEnabled = new WarplyCCMSEnabledModel();
                    ccmsEnabled.setActivated(true);
                    EventBus.getDefault().post(new WarplyEventBusManager(ccmsEnabled));
                } else if (parts[1].equals("steps") && parts.length > 2 && parts[2].equals("widgetDisabled")) {

                    WarplyPacingCardEventModel pacingWidgetVisible = new WarplyPacingCardEventModel();
                    pacingWidgetVisible.setVisible(false);
                    EventBus.getDefault().post(new WarplyEventBusManager(pacingWidgetVisible));

                } else if (parts[1].equals("steps") && parts.length > 2 && parts[2].equals("widgetEnabled")) {

                    WarplyPacingCardEventModel pacingWidgetVisible = new WarplyPacingCardEventModel();
                    pacingWidgetVisible.setVisible(true);
                    EventBus.getDefault().post(new WarplyEventBusManager(pacingWidgetVisible));

                } else if (parts[1].equals("steps") && parts.length > 2 && parts[2].equals("shortcutEnabled")) {
                    // When the service is already running, nothing happens: no analytics event, no
                    // start and no visibility event. Android O and later require
                    // startForegroundService for this start.
                    if (!isMyServiceRunning(WarplyHealthService.class)) {

                        LoyaltySDKFirebaseEventModel analyticsEvent = new LoyaltySDKFirebaseEventModel();
                        analyticsEvent.setEventName("loyalty_steps_activation");
                        EventBus.getDefault().post(new WarplyEventBusManager(analyticsEvent));

                        Intent stepsServiceIntent = new Intent(Warply.getWarplyContext(), WarplyHealthService.class);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            Warply.getWarplyContext().startForegroundService(stepsServiceIntent);
                        } else {
                            Warply.getWarplyContext().startService(stepsServiceIntent);
                        }

                        WarplyPacingEventModel pacingVisible = new WarplyPacingEventModel();
                        pacingVisible.setVisible(true);
                        EventBus.getDefault().post(new WarplyEventBusManager(pacingVisible));
                    }
                } else if (parts[1].equals("steps") && parts.length > 2 && parts[2].equals("shortcutDisabled")) {

                    // Disabling always stops the service and posts the hidden state, even when the
                    // service was not running.
                    Intent stepsServiceIntent = new Intent(Warply.getWarplyContext(), WarplyHealthService.class);
                    Warply.getWarplyContext().stopService(stepsServiceIntent);

                    WarplyPacingEventModel pacingVisible = new WarplyPacingEventModel();
                    pacingVisible.setVisible(false);
                    EventBus.getDefault().post(new WarplyEventBusManager(pacingVisible));

                } else if (parts[1].equals("request") || parts[1].equals("response")) {
                    WarpUtils.log("**************** WARPLY Webview Log START *****************");
                    WarpUtils.log(message);
                    WarpUtils.log("**************** WARPLY Webview Log END *****************");
                } else if (parts[1].equals("loyalty_questionnaire_selected")) {
                    LoyaltySDKFirebaseEventModel analyticsEvent = new LoyaltySDKFirebaseEventModel();
                    analyticsEvent.setEventName(parts[1]);
                    analyticsEvent.setParameter("completed", "true");
                    EventBus.getDefault().post(new WarplyEventBusManager(analyticsEvent));
                } else if (parts[1].equals("loyalty_questionnaire_answer_again") || parts[1].equals("loyalty_questionnaire_answers_deleted")) {
                    LoyaltySDKFirebaseEventModel analyticsEvent = new LoyaltySDKFirebaseEventModel();
                    analyticsEvent.setEventName(parts[1]);
                    EventBus.getDefault().post(new WarplyEventBusManager(analyticsEvent));
                } else if (parts[1].equals("loyalty_questionnaire_later")) {
                    LoyaltySDKFirebaseEventModel analyticsEvent = new LoyaltySDKFirebaseEventModel();
                    analyticsEvent.setEventName("loyalty_questionnaire_selected");
                    analyticsEvent.setParameter("completed", "false");
                    EventBus.getDefault().post(new WarplyEventBusManager(analyticsEvent));
                } else if (parts[1].equals("loyalty_sdk_offer_selected")) {

                    // Needs name and type fields, as in
                    // "event:loyalty_sdk_offer_selected:Gift:coupon"; if either is missing, the
                    // exception is caught and nothing is posted.
                    try {
                        LoyaltySDKFirebaseEventModel analyticsEvent = new LoyaltySDKFirebaseEventModel();
                        analyticsEvent.setEventName("loyalty_sdk_offer_selected");
                        analyticsEvent.setParameter("name", parts[2]);
                        analyticsEvent.setParameter("type", parts[3]);
                        EventBus.getDefault().post(new WarplyEventBusManager(analyticsEvent));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                } else if (parts[1].equals("loyalty_offer_activated")) {

                    // Reported under the event name loyalty_sdk_offer_selected with an extra
                    // successful field taken from the fifth field; fewer than five fields posts
                    // nothing.
                    try {
                        LoyaltySDKFirebaseEventModel analyticsEvent = new LoyaltySDKFirebaseEventModel();
                        analyticsEvent.setEventName("loyalty_sdk_offer_selected");
                        analyticsEvent.setParameter("name", parts[2]);
                        analyticsEvent.setParameter("type", parts[3]);
                        analyticsEvent.setParameter("successful", parts[4]);
                        EventBus.getDefault().post(new WarplyEventBusManager(analyticsEvent));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                } else if (parts[1].equals("unified_coupon_activated")) {

                    // The activation event is posted every time, but the analytics event needs all
                    // five fields.
                    WarplyUnifiedActivatedEventModel unifiedActivated = new WarplyUnifiedActivatedEventModel();
                    unifiedActivated.setActivated(true);
                    EventBus.getDefault().post(new WarplyEventBusManager(unifiedActivated));

                    try {
                        LoyaltySDKFirebaseEventModel analyticsEvent = new LoyaltySDKFirebaseEventModel();
                        analyticsEvent.setEventName("loyalty_sdk_unified_activated");
                        analyticsEvent.setParameter("name", parts[2]);
                        analyticsEvent.setParameter("type", parts[3]);
                        analyticsEvent.setParameter("successful", parts[4]);
                        EventBus.getDefault().post(new WarplyEventBusManager(analyticsEvent));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                } else if (parts[1].equals("time_spent_on_loyalty_sdk")) {

                    // Needs name and seconds fields; the seconds are passed on as the raw string.
                    try {
                        LoyaltySDKFirebaseEventModel analyticsEvent = new LoyaltySDKFirebaseEventModel();
                        analyticsEvent.setEventName("time_spent_on_loyalty_sdk");
                        analyticsEvent.setParameter("name", parts[2]);
                        analyticsEvent.setParameter("seconds", parts[3]);
                        EventBus.getDefault().post(new WarplyEventBusManager(analyticsEvent));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                } else if (parts[1].equals("refreshToken")) {

                    // The third and fourth fields are stored as the auth pair through
                    // WarplyDBHelper; nothing is saved when the SDK has no context or a field is
                    // missing.
                    try {

                        if (Warply.getWarplyContext() != null) {
                            WarplyDBHelper.getInstance(Warply.getWarplyContext()).saveAuthAccess(parts[2], parts[3]);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                } else if (parts[1].equals("cancel_unified_success")) {

                    // Success messages post the monitoring event plus a coupon refresh event; the
                    // failed variants post only the monitoring event.
                    LoyaltySDKDynatraceEventModel dynatraceEvent = new LoyaltySDKDynatraceEventModel();
                    dynatraceEvent.setEventName("custom_success_cancel_unified_loyalty");
                    EventBus.getDefault().post(new WarplyEventBusManager(dynatraceEvent));

                    RefreshUnifiedCouponsEventModel couponsRefreshed = new RefreshUnifiedCouponsEventModel();
                    EventBus.getDefault().post(new WarplyEventBusManager(couponsRefreshed));
                } else if (parts[1].equals("cancel_unified_failed")) {
                    LoyaltySDKDynatraceEventModel dynatraceEvent = new LoyaltySDKDynatraceEventModel();
                    dynatraceEvent.setEventName("custom_error_cancel_unified_loyalty");
                    EventBus.getDefault().post(new WarplyEventBusManager(dynatraceEvent));
                } else if (parts[1].equals("create_unified_success")) {

                    LoyaltySDKDynatraceEventModel dynatraceEvent = new LoyaltySDKDynatraceEventModel();
                    dynatraceEvent.setEventName("custom_success_create_unified_loyalty");
                    EventBus.getDefault().post(new WarplyEventBusManager(dynatraceEvent));

                    RefreshUnifiedCouponsEventModel couponsRefreshed = new RefreshUnifiedCouponsEventModel();
                    EventBus.getDefault().post(new WarplyEventBusManager(couponsRefreshed));

                } else if (parts[1].equals("create_unified_failed")) {
                    LoyaltySDKDynatraceEventModel dynatraceEvent = new LoyaltySDKDynatraceEventModel();
                    dynatraceEvent.setEventName("custom_error_create_unified_loyalty");
                    EventBus.getDefault().post(new WarplyEventBusManager(dynatraceEvent));
                } else if (parts[1].equals("get_unified_success")) {
                    LoyaltySDKDynatraceEventModel dynatraceEvent = new LoyaltySDKDynatraceEventModel();
                    dynatraceEvent.setEventName("custom_success_unified_coupons_loyalty");
                    EventBus.getDefault().post(new WarplyEventBusManager(dynatraceEvent));
                } else if (parts[1].equals("get_unified_failed")) {
                    LoyaltySDKDynatraceEventModel dynatraceEvent = new LoyaltySDKDynatraceEventModel();
                    dynatraceEvent.setEventName("custom_error_unified_coupons_loyalty");
                    EventBus.getDefault().post(new WarplyEventBusManager(dynatraceEvent));
                }
            }
        }
    }

    @Override
    public void onStart(@NonNull LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onStart(owner);
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop(@NonNull LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onStop(owner);
    }

    /**
     * Receives every WarplyEventBusManager post, including those this view posts itself, but acts
     * only on the two callback models. A permission result of "allow" moves on to the settings
     * check, a settings result of "enabled" grants the request, and any other request id or
     * response denies it.
     */
    @Subscribe
    public void onMessageEvent(WarplyEventBusManager event) {

        if (event.getWarplyWebviewCallbackEventModel() != null) {
            if (event.getWarplyWebviewCallbackEventModel().getRequestId() == WarpViewActivity.REQUEST_LOCATION_PERMISSION
                    && event.getWarplyWebviewCallbackEventModel().getResponseCode().equals("allow")) {
                enableLocationSettings();
            } else {
                geolocationCallback.invoke(geolocationOrigin, false, false);
            }
        } else if (event.getWarplyWebviewActivityCallbackEventModel() != null) {
            if (event.getWarplyWebviewActivityCallbackEventModel().getRequestId() == WarpViewActivity.REQUEST_LOCATION_SETTINGS
                    && event.getWarplyWebviewActivityCallbackEventModel().getResponseCode().equals("enabled")) {
                geolocationCallback.invoke(geolocationOrigin, true, false);
            } else {
                geolocationCallback.invoke(geolocationOrigin, false, false);
            }
        }

    }

    /**
     * Saves the pending request before anything else, because the permission and settings answers
     * come back later through onMessageEvent. Before Android M, or once the permission is granted,
     * only GPS state decides the next step.
     */
    private void checkForPermissions(final String origin, final GeolocationPermissions.Callback callback) {
        String perm = Manifest.permission.ACCESS_FINE_LOCATION;
        geolocationOrigin = origin;
        geolocationCallback = callback;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && getContext().checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED) {
            // Asks only when a live activity exists and no rationale is due. After an earlier
            // refusal shouldShowRequestPermissionRationale is true, so the request is denied
            // without asking again.
            if (mWarpActivity != null && !mWarpActivity.isFinishing()
                    && !ActivityCompat.shouldShowRequestPermissionRationale(mWarpActivity, perm)) {
                ActivityCompat.requestPermissions(mWarpActivity, new String[]{perm}, WarpViewActivity.REQUEST_LOCATION_PERMISSION);
            } else {
                callback.invoke(origin, false, false);
            }
        } else {
            // With GPS already on, the request is granted at once; otherwise the location settings
            // check runs.
            if (isGPSEnabled()) {
                callback.invoke(origin, true, false);
            } else {
                enableLocationSettings();
            }

        }
    }

    /**
     * Checks whether device settings allow a high-accuracy request; the client is disconnected in
     * the result callback. SUCCESS grants the request, and RESOLUTION_REQUIRED shows the system
     * dialog, whose answer reaches onMessageEvent. If that dialog cannot be sent, or a settings
     * change is unavailable, the request is still granted.
     */
    private void enableLocationSettings() {

        GoogleApiClient googleApiClient = new GoogleApiClient.Builder(mWarpActivity)
                .addApi(LocationServices.API)
                .build();

        googleApiClient.connect();

        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // 30 * 1000 = 30000 ms and 5 * 1000 = 5000 ms; the request is only described for the
        // settings check, and no location updates are started here.
        locationRequest.setInterval(30 * 1000);
        locationRequest.setFastestInterval(5 * 1000);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);

        builder.setAlwaysShow(true);

        PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build());
        result.setResultCallback(settingsResult -> {
            googleApiClient.disconnect();
            final Status status = settingsResult.getStatus();
            switch (status.getStatusCode()) {
                case LocationSettingsStatusCodes.SUCCESS:
                    geolocationCallback.invoke(geolocationOrigin, true, false);
                    break;
                case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                    try {
                        // shows the location settings dialog; its outcome arrives as request 3002
                        status.startResolutionForResult(mWarpActivity, WarpViewActivity.REQUEST_LOCATION_SETTINGS);
                    } catch (IntentSender.SendIntentException e) {
                        geolocationCallback.invoke(geolocationOrigin, true, false);
                    }
                    break;
                case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                    geolocationCallback.invoke(geolocationOrigin, true, false);
                    break;
            }
        });
    }

    /**
     * Checks only the GPS provider, so a device with just network location on counts as disabled
     * and is sent to enableLocationSettings; any exception from the check also gives false.
     */
    private boolean isGPSEnabled() {
        LocationManager lm = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        boolean gpsEnabled = false;

        try {
            gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return gpsEnabled;
    }
}
