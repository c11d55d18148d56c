/*
 * Drives the web-view activity under Robolectric against the loyalty server stub started in setUp.
 * Host settings are written into the package metadata before each activity is built. Each test
 * reaches the page through the WarpView at the root of the content view: its WebViewClient and
 * WebChromeClient are called directly, and page messages go through the JavaScript interface that
 * page() returns. Outcomes are read from the shadowed web view, started activities and services,
 * stored tokens and tags, the stub's recorded events, and the events list, which onEvent fills
 * from the event bus. The main looper is paused, so timed work runs only when idle or
 * clickLatestDialog advances it.
 */
package ly.warp.sdk.activities;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;

import ly.warp.sdk.R;
import ly.warp.sdk.TestHost;
import ly.warp.sdk.db.WarplyDBHelper;
import ly.warp.sdk.io.models.Campaign;
import ly.warp.sdk.services.WarplyHealthService;
import ly.warp.sdk.stubs.LoyaltyServerStub;
import ly.warp.sdk.utils.WarpUtils;
import ly.warp.sdk.utils.WarplyManagerHelper;
import ly.warp.sdk.utils.WarplyProperty;
import ly.warp.sdk.utils.WarplyUrlHandler;
import ly.warp.sdk.utils.managers.WarplyEventBusManager;
import ly.warp.sdk.views.WarpView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WarpViewActivityTest {

    /** The host's own URL handler, named in the settings. */
    public static class HostUrlHandler implements WarplyUrlHandler {
        /**
         * Static, so it outlives a single test; the scheme test clears it before asserting on it.
         */
        static final List<String> HANDLED = new ArrayList<>();

        /**
         * Claims only URLs with the host: prefix; the scheme test expects shouldOverrideUrlLoading
         * to return true for such a URL and to pass it here.
         */
        public boolean canHandleUrl(String url) {
            return url.startsWith("host:");
        }

        public void handleUrl(Context context, String url) {
            HANDLED.add(url);
        }
    }

    /**
     * Bus events as onEvent prints them; tests clear it before the message whose events they
     * check.
     */
    private final List<String> events = new ArrayList<>();
    private Context app;
    private LoyaltyServerStub stub;
    /**
     * Replaced by open(), and tearDown destroys only the controller held here. A test that opens a
     * second activity destroys the first itself, and one that destroys it early sets this to null.
     */
    private ActivityController<WarpViewActivity> controller;
    private WarpViewActivity activity;
    private WarpView view;

    @Before
    public void setUp() throws Exception {
        // Started first, because the page URL below is built from the stub's address.
        stub = TestHost.start();
        app = RuntimeEnvironment.getApplication();
        // The Bundle is the package manager's internal mutable copy, so keys put here are seen by
        // code that reads the app's meta-data afterwards.
        Bundle settings = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
        settings.putString(WarplyProperty.WEB_ACTION_HANDLER, HostUrlHandler.class.getName());
        settings.putString(WarplyProperty.DL_URL_SCHEME, "hostapp");
        // Registered before the activity is built, so events posted while it starts are captured
        // too.
        EventBus.getDefault().register(this);
        open(WarpViewActivity.createIntentFromURL(app, stub.url() + "/page"));
    }

    private void open(Intent intent) {
        // ProcessLifecycleOwner stays bound to the first test's application: play the process coming to the foreground
        ((LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle()).setCurrentState(Lifecycle.State.STARTED);
        // setup() takes the activity through create, start, resume and visible, so the page load
        // has already been issued when a test body runs.
        controller = Robolectric.buildActivity(WarpViewActivity.class, intent).setup();
        activity = controller.get();
        // Assumes the WarpView is the first child of the content root; page() and every shadow
        // call go through this reference.
        view = (WarpView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @After
    public void tearDown() {
        // Null when a test has already destroyed the activity itself.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        EventBus.getDefault().unregister(this);
        stub.stop();
    }

    @Subscribe
    public void onEvent(WarplyEventBusManager e) {
        // Each bus event becomes one string. The branches are tried in order, only the first
        // non-null model is recorded, and events with none of them are dropped. Parameters are
        // copied into a TreeMap so the keys print sorted, giving a stable string such as
        // loyalty_sdk_offer_selected{name=Cafe, type=deal}.
        if (e.getLoyaltySDKFirebaseEventModel() != null) {
            events.add(e.getLoyaltySDKFirebaseEventModel().getEventName() + new TreeMap<>(e.getLoyaltySDKFirebaseEventModel().getParameters()));
        } else if (e.getLoyaltySDKDynatraceEventModel() != null) {
            events.add(e.getLoyaltySDKDynatraceEventModel().getEventName());
        } else if (e.getWarplyPacingEventModel() != null) {
            events.add("pacing " + e.getWarplyPacingEventModel().isVisible());
        } else if (e.getWarplyPacingCardEventModel() != null) {
            events.add("pacingCard " + e.getWarplyPacingCardEventModel().isVisible());
        } else if (e.getQuestionnaire() != null) {
            events.add("questionnaire " + e.getQuestionnaire().getName() + " " + e.getQuestionnaire().getParameter());
        } else if (e.getCoupon() != null) {
            events.add("coupon");
        } else if (e.getCCMSEnabled() != null) {
            events.add("ccms " + e.getCCMSEnabled().isActivated());
        } else if (e.getUnifiedActivated() != null) {
            events.add("unified " + e.getUnifiedActivated().isActivated());
        } else if (e.getRefreshUnifiedCoupons() != null) {
            events.add("refreshUnified");
        }
    }

    private WarpView.JSInterface page() {
        // The object the view exposed to the page's scripts; calling sendMessage on it acts as if
        // the page had sent that message.
        return (WarpView.JSInterface) shadowOf(view).getJavascriptInterface("Cosmote");
    }

    private void idle(long millis) {
        // Moves the paused main looper's clock forward by millis and runs each task that falls
        // due. idle(2999) followed by idle(1) pins a delay of exactly 3000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void loadsUrlAndPassesParamsThenCountedMetersToThePage() {
        ShadowWebView web = shadowOf(view);
        assertEquals(stub.url() + "/page", web.getLastLoadedUrl());
        // The load must carry the app's web id in a loyalty-web-id header.
        assertEquals(WarplyProperty.getWebId(app), web.getLastAdditionalHttpHeaders().get("loyalty-web-id"));

        // Finishing the page sends passParams first; the next evaluated script is the meters pass
        // checked below.
        web.getWebViewClient().onPageFinished(view, stub.url() + "/page");
        // a reload finishes the page again: still one meters loop
        web.getWebViewClient().onPageFinished(view, stub.url() + "/page");
        // The params script must carry the stored access token.
        String params = web.getLastEvaluatedJavascript();
        assertTrue(params, params.startsWith("passParams({") && params.contains(WarplyDBHelper.getInstance(app).getAccessToken()));

        // the page turns the step counting on; the system starts the service, which counts 4 steps
        ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        Sensor stepDetector = ShadowSensor.newInstance(Sensor.TYPE_STEP_DETECTOR);
        sensors.addSensor(stepDetector);
        // Turning the shortcut on must start the health service; the test builds the service from
        // the started intent and feeds four step events to its listener.
        page().sendMessage("event:steps:shortcutEnabled");
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(WarplyHealthService.class, start).create().startCommand(0, 1);
        for (int i = 0; i < 4; i++) {
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(stepDetector).setValues(new float[]{1f}).build());
        }
        // One millisecond short of 3000 ms after the page finished: nothing new has been evaluated
        // yet.
        idle(2999);
        assertEquals(params, web.getLastEvaluatedJavascript());
        idle(1);
        // At 3000 ms the counted meters go to the page, the four steps showing as 3.0. The shared
        // counter is then zero, so a pass consumes what it sends.
        assertEquals("passMeters(3.0);", web.getLastEvaluatedJavascript());
        assertEquals(0, WarplyManagerHelper.mMetersWebview, 0);

        WarplyManagerHelper.mMetersWebview = 1.5;
        // A later pass follows within 300 ms and sends whatever the counter holds at that moment.
        idle(300);
        assertEquals("passMeters(1.5);", web.getLastEvaluatedJavascript());

        // once the screen is gone, the view stops listening and the meters are kept for the next page
        controller.pause().stop().destroy();
        // Cleared so tearDown does not destroy the activity a second time.
        controller = null;
        assertFalse(EventBus.getDefault().isRegistered(view));
        WarplyManagerHelper.mMetersWebview = 2.25;
        // A full second passes with no pass taking the value: 2.25 is still there, so the loop
        // stopped with the view.
        idle(1000);
        assertEquals(2.25, WarplyManagerHelper.mMetersWebview, 0);
    }

    @Test
    public void urlSchemesOpenTheirAppsOrTheHostHandler() {
        WebViewClient client = shadowOf(view).getWebViewClient();
        // Each row holds the URL, the expected intent action and, when present, the expected data
        // string. A null there means no data, and a two-column row expects the URL itself as data.
        String[][] opened = {
                {"tel:2101234567", Intent.ACTION_DIAL},
                {"sms://6900000000?body=Hi%20there", Intent.ACTION_VIEW, "sms:6900000000"},
                {"mailto:info@example.com?subject=Hello&body=Text", Intent.ACTION_SEND, null},
                {"market://details?id=app.x", Intent.ACTION_VIEW},
                {"https://play.google.com/store/apps/details?id=app.x", Intent.ACTION_VIEW},
                {"hostapp://offers/1", Intent.ACTION_VIEW},
                {"intent://scan/#Intent;scheme=zxing;end", Intent.ACTION_VIEW, "zxing://scan/"},
        };
        for (String[] row : opened) {
            // True means the web view must not load the URL itself.
            assertTrue(row[0], client.shouldOverrideUrlLoading(view, row[0]));
            // Each handled URL must start exactly one activity, read off in order.
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(row[0], row[1], intent.getAction());
            assertEquals(row[0], row.length > 2 ? row[2] : row[0], intent.getDataString());
            if (row[0].startsWith("sms")) {
                assertEquals("Hi there", intent.getStringExtra("sms_body"));
            } else if (row[0].startsWith("mailto")) {
                assertEquals("Hello", intent.getStringExtra(Intent.EXTRA_SUBJECT));
                assertEquals("Text", intent.getStringExtra(Intent.EXTRA_TEXT));
            }
        }

        HostUrlHandler.HANDLED.clear();
        // A host: URL goes to the host's handler and starts nothing.
        assertTrue(client.shouldOverrideUrlLoading(view, "host:offer/7"));
        assertEquals(asList("host:offer/7"), HostUrlHandler.HANDLED);
        assertTrue(client.shouldOverrideUrlLoading(view, "rsms:6900000000"));
        // An intent: URL without a scheme is left to the web view, as are plain web links and
        // relative paths.
        assertFalse(client.shouldOverrideUrlLoading(view, "intent:#Intent;action=android.intent.action.VIEW;end"));
        assertFalse(client.shouldOverrideUrlLoading(view, "https://example.com/offers"));
        assertFalse(client.shouldOverrideUrlLoading(view, "offers.html"));
        // None of the five URLs above started an activity.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // no installed app opens the link: the page stays, the app runs on
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(view, "hostapp://offers/1"));
        assertTrue(client.shouldOverrideUrlLoading(view, "intent://scan/#Intent;scheme=zxing;end"));
        // Turned back off so later starts are not checked.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

        List<String> sent = new ArrayList<>();
        // Polls the stub until exactly five events are recorded, rebuilding the list on each poll
        // so it holds the latest snapshot.
        TestHost.await(() -> {
            sent.clear();
            try {
                JSONArray posted = stub.getEvents();
                for (int i = 0; i < posted.length(); i++) {
                    sent.add(posted.getJSONObject(i).getString("type"));
                }
            } catch (JSONException e) {
                throw new AssertionError(e);
            }
            return sent.size() == 5;
        });
        // Sorted because the order in which the posts reach the stub is not fixed here.
        Collections.sort(sent);
        assertEquals(asList("APP_DOWNLOAD", "APP_DOWNLOAD", "MAIL_TO", "SMS", "TEL"), sent);
    }

    @Test
    public void pageMessagesPostEventsAndActOnTheApp() {
        // Each row holds the message sent and the exact events it must post, as onEvent prints
        // them. An empty list means the message posts none of the kinds onEvent records.
        Object[][] messages = {
                {"event:addUserTag:Silver", asList("questionnaire addUserTag Silver")},
                {"event:couponRetrieved", asList("coupon")},
                {"event:ccmsRetrieved", asList("ccms true")},
                {"event:steps:widgetDisabled", asList("pacingCard false")},
                {"event:steps:widgetEnabled", asList("pacingCard true")},
                {"event:steps:shortcutEnabled", asList("loyalty_steps_activation{}", "pacing true")},
                {"event:steps:shortcutDisabled", asList("pacing false")},
                {"event:request:{}", asList()},
                {"event:loyalty_questionnaire_selected", asList("loyalty_questionnaire_selected{completed=true}")},
                {"event:loyalty_questionnaire_answers_deleted", asList("loyalty_questionnaire_answers_deleted{}")},
                {"event:loyalty_questionnaire_later", asList("loyalty_questionnaire_selected{completed=false}")},
                {"event:loyalty_sdk_offer_selected:Cafe:deal", asList("loyalty_sdk_offer_selected{name=Cafe, type=deal}")},
                {"event:loyalty_offer_activated:Cafe:deal:true", asList("loyalty_sdk_offer_selected{name=Cafe, successful=true, type=deal}")},
                {"event:unified_coupon_activated:Cafe:deal:true", asList("unified true", "loyalty_sdk_unified_activated{name=Cafe, successful=true, type=deal}")},
                {"event:time_spent_on_loyalty_sdk:Wallet:12", asList("time_spent_on_loyalty_sdk{name=Wallet, seconds=12}")},
                {"event:cancel_unified_success", asList("custom_success_cancel_unified_loyalty", "refreshUnified")},
                {"event:cancel_unified_failed", asList("custom_error_cancel_unified_loyalty")},
                {"event:create_unified_success", asList("custom_success_create_unified_loyalty", "refreshUnified")},
                {"event:create_unified_failed", asList("custom_error_create_unified_loyalty")},
                {"event:get_unified_success", asList("custom_success_unified_coupons_loyalty")},
                {"event:get_unified_failed", asList("custom_error_unified_coupons_loyalty")},
                {"event:refreshToken:access-2:refresh-2", asList()},
                {"hello", asList()},
        };
        for (Object[] row : messages) {
            // Cleared for each row so the list holds only that message's events.
            events.clear();
            page().sendMessage((String) row[0]);
            assertEquals((String) row[0], row[1], events);
        }
        // The first row's tag was stored as well as posted.
        assertEquals("Silver", WarpUtils.getUserTag(app));
        page().sendMessage("event:userAnswered:Gold");
        assertEquals("Gold", WarpUtils.getUserTag(app));
        // With no value after the name, the tag becomes empty.
        page().sendMessage("event:userAnswered");
        assertEquals("", WarpUtils.getUserTag(app));
        // Stored by the refreshToken row inside the loop.
        assertEquals("access-2", WarplyDBHelper.getInstance(app).getAccessToken());
        assertEquals("refresh-2", WarplyDBHelper.getInstance(app).getRefreshToken());
        ShadowApplication host = shadowOf(RuntimeEnvironment.getApplication());
        // The shortcutEnabled and shortcutDisabled rows started and then stopped the health
        // service.
        assertEquals(WarplyHealthService.class.getName(), host.getNextStartedService().getComponent().getClassName());
        assertEquals(WarplyHealthService.class.getName(), host.getNextStoppedService().getComponent().getClassName());

        page().sendMessage("event:loyaltyWallet");
        assertEquals(LoyaltyWallet.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // a page of another site has no say
        shadowOf(view).getWebViewClient().onPageStarted(view, "https://other.example/x", null);
        page().sendMessage("event:refreshToken:access-3:refresh-3");
        assertEquals("access-2", WarplyDBHelper.getInstance(app).getAccessToken());
    }

    @Test
    public void geolocationPromptAsksPermission3001ThenLocationSettings3002() {
        WebChromeClient chrome = shadowOf(view).getWebChromeClient();
        List<String> answers = new ArrayList<>();
        // Records each answer as origin and allow flag, so the test sees which page got which
        // answer.
        GeolocationPermissions.Callback callback = (origin, allow, retain) -> answers.add(origin + " " + allow);
        String[] perms = {Manifest.permission.ACCESS_FINE_LOCATION};

        // Each prompt shows a dialog; declining it answers the page with false.
        chrome.onGeolocationPermissionsShowPrompt("https://o", callback);
        clickLatestDialog(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(asList("https://o false"), answers);

        // the user turned the permission down before: no request, the page is answered at once
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(perms[0], true);
        chrome.onGeolocationPermissionsShowPrompt("https://o", callback);
        clickLatestDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals(asList("https://o false", "https://o false"), answers);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(perms[0], false);
        answers.clear();

        chrome.onGeolocationPermissionsShowPrompt("https://o", callback);
        clickLatestDialog(AlertDialog.BUTTON_POSITIVE);
        // Accepting asks for the permission with request code 3001.
        assertEquals(3001, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(3001, perms, new int[]{PackageManager.PERMISSION_GRANTED});
        activity.onActivityResult(3002, Activity.RESULT_OK, null);
        activity.onActivityResult(3002, Activity.RESULT_CANCELED, null);
        // Results for both request codes feed the answer list checked next, in the order they
        // produce answers.
        activity.onRequestPermissionsResult(3001, perms, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(asList("https://o true", "https://o false", "https://o false"), answers);

        // the permission is held and GPS is off: the settings answer goes to the page that asked
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(perms);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        answers.clear();
        chrome.onGeolocationPermissionsShowPrompt("https://p", callback);
        clickLatestDialog(AlertDialog.BUTTON_POSITIVE);
        activity.onActivityResult(3002, Activity.RESULT_OK, null);
        assertEquals(asList("https://p true"), answers);
    }

    @Test
    public void pageWithoutAValidCertificateIsNotLoaded() {
        List<String> calls = new ArrayList<>();
        // Records which of the two methods the activity calls.
        SslErrorHandler handler = new SslErrorHandler() {
            public void proceed() {
                calls.add("proceed");
            }

            public void cancel() {
                calls.add("cancel");
            }
        };
        shadowOf(view).getWebViewClient().onReceivedSslError(view, handler, null);
        // Even the positive button leaves the page unloaded: only cancel is called.
        clickLatestDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals(asList("cancel"), calls);
    }

    /**
     * Clicks a button on the most recently shown AlertDialog.
     */
    private void clickLatestDialog(int which) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(which).performClick();
        // Runs the work the click posted on the paused main looper before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void closingTheQuestionnaireReturnsToTheWalletWithTheNewBadge() throws Exception {
        // A single questionnaire campaign, so the wallet's questionnaire row leads to session sq.
        WarplyManagerHelper.setCampaignList(new ArrayList<>(asList(new Campaign(
                new JSONObject("{\"session_uuid\":\"sq\",\"offer_category\":\"questionnaire\"}")))));
        ActivityController<LoyaltyWallet> wallet = Robolectric.buildActivity(LoyaltyWallet.class).setup();
        wallet.get().findViewById(R.id.ll_user_questionnaire).performClick();
        ShadowActivity.IntentForResult started = shadowOf(wallet.get()).getNextStartedActivityForResult();
        // The wallet waits for the questionnaire under request code 1000.
        assertEquals(1000, started.requestCode);
        // Destroyed here because open() replaces controller, and tearDown destroys only the one it
        // holds.
        controller.pause().stop().destroy();
        open(started.intent);
        // The questionnaire page is loaded from the stub's session path.
        assertEquals(stub.url() + "/api/session/sq", shadowOf(view).getLastLoadedUrl());

        page().sendMessage("event:addUserTag:Gold");
        assertFalse(activity.isFinishing());
        // Tagging alone keeps the screen open; closeArtwork finishes it.
        page().sendMessage("event:closeArtwork");
        assertTrue(activity.isFinishing());
        // Hands the finished activity's result code back to the wallet as the result of the 1000
        // request.
        shadowOf(wallet.get()).receiveResult(started.intent, shadowOf(activity).getResultCode(), null);
        // The wallet shows the tag set from the page and makes the badge visible.
        assertEquals("Gold", ((TextView) wallet.get().findViewById(R.id.tv_type)).getText().toString());
        assertEquals(View.VISIBLE, wallet.get().findViewById(R.id.ll_user_badge).getVisibility());
        wallet.pause().stop().destroy();
    }
}
