/*
 * Robolectric tests for the LoyaltyWallet screen, run against a stub loyalty server that TestHost
 * starts before each test and that tearDown stops. Most tests first put state into
 * WarplyManagerHelper, such as the consumer, coupon lists and the vouchers banner flag, or fill it
 * with real WarplyManager calls to the stub. They then open the wallet and check which views show,
 * what they say, which activities start and which dialogs appear. The test registers itself on the
 * default EventBus, so onEvent records everything the wallet posts for its host as plain strings
 * in the events list. Every wallet opened through open() is recorded, so tearDown can unregister
 * it from the shared bus before the stub is stopped.
 */
package ly.warp.sdk.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

import javax.imageio.ImageIO;

import ly.warp.sdk.R;
import ly.warp.sdk.TestHost;
import ly.warp.sdk.io.models.Consumer;
import ly.warp.sdk.io.models.Coupon;
import ly.warp.sdk.io.models.CouponList;
import ly.warp.sdk.io.models.VouchersFetchedEventModel;
import ly.warp.sdk.io.models.VouchersServiceUnavailableEventModel;
import ly.warp.sdk.io.request.WarplyGetCampaignsRequest;
import ly.warp.sdk.io.request.WarplyUserCouponsRequest;
import ly.warp.sdk.stubs.LoyaltyServerStub;
import ly.warp.sdk.utils.WarpUtils;
import ly.warp.sdk.utils.WarplyManagerHelper;
import ly.warp.sdk.utils.managers.WarplyEventBusManager;
import ly.warp.sdk.utils.managers.WarplyManager;

import net.cachapa.expandablelayout.ExpandableLayout;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LoyaltyWalletTest {

    /**
     * Parameters suffix that onEvent appends to every analytics event the wallet posts, in
     * TreeMap's printed form, so an expected entry reads "did_tap_history_badge{screen=Loyalty
     * Wallet}".
     */
    private static final String ON_WALLET = "{screen=Loyalty Wallet}";

    /**
     * Filled by onEvent in arrival order; tests clear it before a step and then compare the whole
     * list, so both missing and extra posts fail.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Every controller made by open(), kept so that tearDown can unregister each wallet from the
     * process-wide default bus; otherwise a wallet from one test would still get events posted in
     * later tests.
     */
    private final List<ActivityController<LoyaltyWallet>> opened = new ArrayList<>();
    private LoyaltyServerStub stub;
    private Context app;

    @Before
    public void setUp() throws Exception {
        stub = TestHost.start();
        app = RuntimeEnvironment.getApplication();
        // Registering puts onEvent on the bus, so the wallet's posts reach the events list.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        for (ActivityController<LoyaltyWallet> controller : opened) {
            // Only wallets that are actually registered are unregistered, since EventBus reports
            // unregistering an object it does not know.
            if (EventBus.getDefault().isRegistered(controller.get())) {
                EventBus.getDefault().unregister(controller.get());
            }
        }
        EventBus.getDefault().unregister(this);
        stub.stop();
    }

    /** What the wallet posts, for the host. */
    @Subscribe
    public void onEvent(WarplyEventBusManager e) {
        // Each bus event becomes at most one string, and the first model found in this order wins.
        // The parameters are copied into a TreeMap so the keys always print in sorted order and
        // the string is stable. Events that carry none of the four models are dropped.
        if (e.getLoyaltySDKFirebaseEventModel() != null) {
            events.add(e.getLoyaltySDKFirebaseEventModel().getEventName() + new TreeMap<>(e.getLoyaltySDKFirebaseEventModel().getParameters()));
        } else if (e.getWarplyDealsAnalysisEventModel() != null) {
            events.add("deals " + e.getWarplyDealsAnalysisEventModel().isPressed());
        } else if (e.getActiveDFYCouponEventModel() != null) {
            events.add("dfy " + e.getActiveDFYCouponEventModel().isPressed());
        } else if (e.getVouchersActivityEventModel() != null) {
            events.add("vouchers");
        }
    }

    /**
     * setup() takes the wallet through create, start and resume, so its views are filled and its
     * resume-time state is ready when this returns.
     */
    private ActivityController<LoyaltyWallet> open() {
        ActivityController<LoyaltyWallet> controller = Robolectric.buildActivity(LoyaltyWallet.class).setup();
        opened.add(controller);
        return controller;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Only VISIBLE counts as shown, so INVISIBLE and GONE views both read as hidden.
     */
    private static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static void idle() {
        // Runs the tasks queued on the paused main looper, such as dialog button handlers and bus
        // deliveries, before the test checks their effect.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Drawable photoOf(Activity activity) {
        ImageView photo = activity.findViewById(R.id.iv_profile_photo);
        // The photo is not set at once, so this waits until a drawable is present before the test
        // reads its size.
        TestHost.await(() -> photo.getDrawable() != null);
        return photo.getDrawable();
    }

    private boolean serverGot(String event) {
        try {
            // Matches a substring of the stub's recorded events as text, so a marker such as
            // "LoyaltyWalletScreen:VouchersBadge" is enough. A read failure turns into an
            // AssertionError, which can escape the await lambda.
            return stub.getEvents().toString().contains(event);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static ArrayList<Coupon> coupons(int count) {
        ArrayList<Coupon> list = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Empty coupons are enough here, because these tests only rely on how many there are.
            list.add(new Coupon(new JSONObject()));
        }
        return list;
    }

    private static void setConsumer(String imageUrl) throws JSONException {
        // Stores the consumer directly, with a fixed name and the given image_url, in place of one
        // fetched from the server, so a test controls which photo path the wallet takes.
        WarplyManagerHelper.setConsumerInternal(new Consumer(new JSONObject()
                .put("firstname", "Νίκος").put("lastname", "Γεωργίου").put("image_url", imageUrl)));
    }

    @Test
    public void opensWithWhatTheCallsFetched() {
        // All three fetches fill WarplyManagerHelper from the stub; the wait below holds until
        // each store is non-null, so the wallet opens with complete data.
        WarplyManager.getConsumer();
        WarplyManager.getUserCoupons(new WarplyUserCouponsRequest(), new NoOp<>());
        WarplyManager.getMarketCoupons(new NoOp<>());
        TestHost.await(() -> WarplyManagerHelper.getConsumer() != null && WarplyManagerHelper.getCouponList() != null
                && WarplyManagerHelper.getMarketCouponsList() != null);
        // Set by hand, not fetched: one active deal, and the banner flag "true" that makes
        // ll_vouchers show.
        WarplyManagerHelper.setActiveDFYCoupons(coupons(1));
        WarplyManagerHelper.setShowVouchersBanner("true");

        LoyaltyWallet wallet = open().get();

        assertEquals("Μαρία Παπαδοπούλου", text(wallet, R.id.tv_profile_name));
        assertTrue(shown(wallet, R.id.ll_user_badge));
        assertFalse(shown(wallet, R.id.ll_user_questionnaire));
        assertEquals("Gold", text(wallet, R.id.tv_type));
        // One deal from the host, two active market coupons, three coupons of the user's.
        assertEquals("1", text(wallet, R.id.tv_deals_count));
        assertEquals("2", text(wallet, R.id.tv_sm_count));
        assertEquals("3", text(wallet, R.id.tv_gifts_count));
        assertTrue(shown(wallet, R.id.ll_vouchers));
        // The server's image URL is "null": the default photo, square like its file.
        Drawable photo = photoOf(wallet);
        assertEquals(photo.getIntrinsicWidth(), photo.getIntrinsicHeight());

        // The user is not a subscriber: the dialog's only way out leaves the wallet.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.cos_dlg_non_telco), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The button's handler finishes the wallet through a queued task, so idle() must run
        // before isFinishing is checked.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(wallet.isFinishing());
    }

    @Test
    public void photoComesFromTheProfileUrl() throws Exception {
        File image = File.createTempFile("photo", ".png");
        image.deleteOnExit();
        // A 10 by 20 image written to a temporary file, so a photo loaded from this path comes out
        // twice as tall as it is wide; the tolerance of 1 allows for rounding when the image is
        // scaled.
        ImageIO.write(new BufferedImage(10, 20, BufferedImage.TYPE_INT_RGB), "png", image);
        setConsumer(image.getAbsolutePath());
        Drawable photo = photoOf(open().get());
        assertEquals(2 * photo.getIntrinsicWidth(), photo.getIntrinsicHeight(), 1);

        // An empty URL brings back the default photo, which is square.
        setConsumer("");
        photo = photoOf(open().get());
        assertEquals(photo.getIntrinsicWidth(), photo.getIntrinsicHeight());
    }

    @Test
    public void voucherAreaFollowsTheBannerFlagAndTheEmptyWallet() {
        int[] ids = {R.id.ll_vouchers_spinner, R.id.ll_vouchers, R.id.v_separator_vouchers, R.id.ll_vouchers_disabled,
                R.id.v_separator_vouchers_disabled, R.id.ll_empty_wallet, R.id.ll_banner_info_new};
        // flag, the three lists ("full": one has a coupon, "empty": all empty, "loading": one not
        // fetched yet), then 1 for each of the views above that shows.
        String[][] cases = {
                {"", "full", "1010001"},
                {"", "empty", "0010011"},
                {"", "loading", "1010001"},
                {"null", "full", "0010001"},
                {"true", "full", "0110101"},
                {"true", "empty", "0100100"},
                {"false", "full", "0011101"},
                {"false", "empty", "0011000"},
                {"maybe", "full", "0010001"},
        };
        for (String[] c : cases) {
            WarplyManagerHelper.setShowVouchersBanner(c[0]);
            // "loading" stores null, as if the deals were not fetched yet; "full" stores one
            // coupon and "empty" stores none.
            WarplyManagerHelper.setActiveDFYCoupons(c[1].equals("loading") ? null : coupons(c[1].equals("full") ? 1 : 0));
            // Market and user coupon lists are set empty each time, so only the deals list decides
            // whether the wallet counts as empty.
            WarplyManagerHelper.setMarketCouponsList(new ArrayList<>());
            WarplyManagerHelper.setCouponList(new CouponList());
            LoyaltyWallet wallet = open().get();
            StringBuilder seen = new StringBuilder();
            // Builds one digit per id in array order. For example, flag "true" with a full list
            // must give "0110101": ll_vouchers, v_separator_vouchers,
            // v_separator_vouchers_disabled and ll_banner_info_new show, and the rest are hidden.
            for (int id : ids) {
                seen.append(shown(wallet, id) ? '1' : '0');
            }
            // Arrays.toString(c) becomes the failure message, naming the case that broke.
            assertEquals(Arrays.toString(c), c[2], seen.toString());
        }
    }

    @Test
    public void questionnaireOpensOncePerResumeWhenConnected() throws Exception {
        // The wallet's questionnaire needs the stored campaign list, so the test waits for the
        // fetch before opening.
        WarplyManager.getCampaigns(new WarplyGetCampaignsRequest(), new NoOp<>());
        TestHost.await(() -> WarplyManagerHelper.getCampaignList() != null);
        setConsumer("null");
        ActivityController<LoyaltyWallet> controller = open();
        LoyaltyWallet wallet = controller.get();
        ShadowActivity shadow = shadowOf(wallet);
        assertTrue(shown(wallet, R.id.ll_user_questionnaire));
        assertFalse(shown(wallet, R.id.ll_user_badge));

        // Both the prompt and the badge are tapped, yet only one start is expected; after the
        // first tap in a resume, later taps open nothing.
        wallet.findViewById(R.id.ll_user_questionnaire).performClick();
        wallet.findViewById(R.id.ll_user_badge).performClick();
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        // The result comes back to the wallet under request code 1000.
        assertEquals(1000, started.requestCode);
        assertEquals(WarpViewActivity.class.getName(), started.intent.getComponent().getClassName());
        // The questionnaire URL is the stub's address plus this path; the URL WarplyManagerHelper
        // returns must match it.
        String url = stub.url() + "/api/session/sq";
        assertEquals(url, WarplyManagerHelper.openQuestionnaire());
        // Intent does not compare extras in equals, so the extras are checked one key at a time
        // against the intent createIntentFromURL builds.
        Intent expected = WarpViewActivity.createIntentFromURL(wallet, url);
        for (String key : expected.getExtras().keySet()) {
            assertEquals(expected.getExtras().get(key), started.intent.getExtras().get(key));
        }
        assertNull(shadow.getNextStartedActivityForResult());

        // The questionnaire gave the user a tag: the badge replaces the prompt.
        WarpUtils.setUserTag(app, "Silver");
        // Sends the result for the started intent back to the wallet, which then reads the tag set
        // just above and swaps the prompt for the badge.
        shadow.receiveResult(started.intent, Activity.RESULT_OK, new Intent());
        assertEquals("Silver", text(wallet, R.id.tv_type));
        assertTrue(shown(wallet, R.id.ll_user_badge));
        assertFalse(shown(wallet, R.id.ll_user_questionnaire));

        // Back with no connection: the tap tells so and opens nothing.
        controller.pause().resume();
        // With no active network info, the wallet's connectivity check finds no connection.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        wallet.findViewById(R.id.ll_user_badge).performClick();
        assertNull(shadow.getNextStartedActivityForResult());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.cos_dlg_no_internet), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void tapsOpenTheirScreensOncePerResumeAndPostTheirEvents() {
        ActivityController<LoyaltyWallet> controller = open();
        LoyaltyWallet wallet = controller.get();
        ShadowActivity shadow = shadowOf(wallet);
        // Each row holds the view to tap, the activity it must start and the analytics event name
        // it must post.
        Object[][] taps = {
                {R.id.rv_sm_count, ActiveUnifiedCouponsActivity.class, "did_tap_market_active_badge"},
                {R.id.rv_gifts_count, ActiveCouponsActivity.class, "did_tap_gifts_for_you_active_badge"},
                {R.id.cl_deals_win_inner, LoyaltyAnalysisActivity.class, "did_tap_gifts_for_you_badge"},
                {R.id.cl_market_inner, LoyaltyMarketAnalysisActivity.class, "did_tap_market_badge"},
                {R.id.ll_loyalty_history, LoyaltyHistoryActivity.class, "did_tap_history_badge"},
        };
        for (int round = 0; round < 2; round++) {
            for (Object[] tap : taps) {
                events.clear();
                // Two taps in the same resume must start one activity and post one event; the
                // asserts below check this.
                wallet.findViewById((int) tap[0]).performClick();
                wallet.findViewById((int) tap[0]).performClick();
                assertEquals(((Class<?>) tap[1]).getName(), shadow.getNextStartedActivity().getComponent().getClassName());
                assertNull(shadow.getNextStartedActivity());
                assertEquals(Arrays.asList(tap[2] + ON_WALLET), events);
            }
            // The second round runs after a pause and resume, showing that resuming allows each
            // tap once more.
            controller.pause().resume();
        }

        events.clear();
        // None of these taps starts an activity; they only post host events, which must come in
        // exactly the order below. The two voucher cards each post the same pair.
        for (int id : new int[]{R.id.cl_deals_win_inner_cos, R.id.cl_deals_win_inner_cos, R.id.cl_mygifts, R.id.rv_deals_count,
                R.id.cv_vouchers, R.id.cv_vouchers_disabled}) {
            wallet.findViewById(id).performClick();
        }
        assertEquals(Arrays.asList("deals true", "did_tap_deals_for_you_badge" + ON_WALLET,
                "did_tap_deals_for_you_active_badge" + ON_WALLET, "dfy true",
                "did_tap_vouchers_badge" + ON_WALLET, "vouchers",
                "did_tap_vouchers_badge" + ON_WALLET, "vouchers"), events);
        assertNull(shadow.getNextStartedActivity());
        // The vouchers badge is also reported to the server, and the server records it later, so
        // the test waits for it.
        TestHost.await(() -> serverGot("LoyaltyWalletScreen:VouchersBadge"));

        // The favourites card stays as it is.
        ExpandableLayout expandable = wallet.findViewById(R.id.el_exp);
        Drawable arrow = ((ImageView) wallet.findViewById(R.id.iv_exp_arrow)).getDrawable();
        wallet.findViewById(R.id.cl_exp).performClick();
        assertTrue(expandable.isExpanded());
        // The arrow keeps the same drawable object after the card expands.
        assertEquals(arrow, ((ImageView) wallet.findViewById(R.id.iv_exp_arrow)).getDrawable());

        // The back arrow finishes the wallet.
        wallet.findViewById(R.id.iv_back).performClick();
        assertTrue(wallet.isFinishing());
    }

    @Test
    public void serviceUnavailableDialogHidesTheSpinnerAndLeaves() {
        LoyaltyWallet wallet = open().get();
        // The spinner shows at first, because no voucher result has arrived yet.
        assertTrue(shown(wallet, R.id.ll_vouchers_spinner));
        // Posted as the host would post it; idle() delivers it before the views are checked.
        EventBus.getDefault().post(new WarplyEventBusManager(new VouchersServiceUnavailableEventModel()));
        idle();
        assertFalse(shown(wallet, R.id.ll_vouchers_spinner));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.cos_dlg_service_unavailable), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(wallet.isFinishing());
    }

    @Test
    public void busEventsRefreshTheCountsAndTheVoucherArea() {
        LoyaltyWallet wallet = open().get();
        // Counts start at zero, because these stores are still empty when the wallet opens.
        assertEquals("0", text(wallet, R.id.tv_sm_count));
        assertEquals("0", text(wallet, R.id.tv_gifts_count));

        WarplyManager.getUserCoupons(new WarplyUserCouponsRequest(), new NoOp<>());
        WarplyManager.getMarketCoupons(new NoOp<>());
        // The fetches below update the counts on the open wallet without reopening it, so the test
        // waits for the text itself to change.
        TestHost.await(() -> text(wallet, R.id.tv_gifts_count).equals("3") && text(wallet, R.id.tv_sm_count).equals("2"));

        // The host has no vouchers: the spinner goes.
        WarplyManagerHelper.setShowVouchersBanner("null");
        EventBus.getDefault().post(new WarplyEventBusManager(new VouchersFetchedEventModel()));
        idle();
        assertFalse(shown(wallet, R.id.ll_vouchers_spinner));

        // The host fetched its vouchers.
        WarplyManagerHelper.setShowVouchersBanner("true");
        EventBus.getDefault().post(new WarplyEventBusManager(new VouchersFetchedEventModel()));
        idle();
        assertTrue(shown(wallet, R.id.ll_vouchers));
        assertFalse(shown(wallet, R.id.ll_vouchers_spinner));
    }

    @Test
    public void scrollingLiftsTheToolbarAndPausingPostsTheTimeSpent() {
        ActivityController<LoyaltyWallet> controller = open();
        LoyaltyWallet wallet = controller.get();
        View scroll = wallet.findViewById(R.id.sv_loyalty_wallet);
        View toolbar = wallet.findViewById(R.id.cl_loyalty_wallet_header);
        // A scroll of 40 lifts the header to an elevation of 14, and scrolling back to the top
        // brings it down to 0.
        scroll.scrollTo(0, 40);
        assertEquals(14f, toolbar.getElevation(), 0);
        scroll.scrollTo(0, 0);
        assertEquals(0f, toolbar.getElevation(), 0);

        events.clear();
        // Time advances only on the paused looper clock. From the expected values, 3.2 s is
        // reported as 4 seconds and 0.5 s as 1, so part seconds count up. Each pause reports only
        // the time since the last resume, not the running total.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3200));
        controller.pause();
        controller.resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        controller.pause();
        assertEquals(Arrays.asList("time_spent_on_loyalty_sdk{name=MyRewards, seconds=4}",
                "time_spent_on_loyalty_sdk{name=MyRewards, seconds=1}"), events);
    }

    /** A receiver whose result the test reads from WarplyManagerHelper. */
    private static class NoOp<T> implements ly.warp.sdk.io.callbacks.CallbackReceiver<T> {
        /**
         * Failures are ignored as well, so a failed fetch shows only as awaited state that never
         * appears.
         */
        @Override
        public void onSuccess(T result) {
        }

        @Override
        public void onFailure(int errorCode) {
        }
    }
}
