/*
 * Runs each public WarplyManager call against the loyalty server stub started before every test.
 * It checks what the receiver gets, what WarplyManagerHelper and WarpUtils keep afterwards, and
 * what the stub recorded. call() hands a fresh Got to the request and waits until it holds a value
 * or an error code; calls with no receiver are waited on through the helper's stored data instead.
 * The test also registers on the event bus and collects every WarplyEventBusManager event, so
 * tests can check that one was posted. Got and call are reused by WarplyManagerErrorsTest, and
 * call is used by userCoupons within this class.
 */
package ly.warp.sdk.utils.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Function;

import ly.warp.sdk.TestHost;
import ly.warp.sdk.Warply;
import ly.warp.sdk.db.WarplyDBHelper;
import ly.warp.sdk.io.callbacks.CallbackReceiver;
import ly.warp.sdk.io.models.Campaign;
import ly.warp.sdk.io.models.Coupon;
import ly.warp.sdk.io.models.CouponList;
import ly.warp.sdk.io.models.PacingDetails;
import ly.warp.sdk.io.models.UnifiedCoupon;
import ly.warp.sdk.io.request.CosmoteCouponSharingRequest;
import ly.warp.sdk.io.request.CosmoteRetrieveSharingRequest;
import ly.warp.sdk.io.request.CosmoteSharingRequest;
import ly.warp.sdk.io.request.WarplyGetCampaignsRequest;
import ly.warp.sdk.io.request.WarplyPacingRequest;
import ly.warp.sdk.io.request.WarplyRedeemCouponRequest;
import ly.warp.sdk.io.request.WarplyRefreshTokenRequest;
import ly.warp.sdk.io.request.WarplySubmitOrderRequest;
import ly.warp.sdk.io.request.WarplyUserCouponsRequest;
import ly.warp.sdk.stubs.LoyaltyServerStub;
import ly.warp.sdk.utils.WarpUtils;
import ly.warp.sdk.utils.WarplyManagerHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each public call of WarplyManager against the loyalty server's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WarplyManagerTest {

    /** Records a call's outcome. */
    static class Got<T> implements CallbackReceiver<T> {
        /**
         * Set on success; a success carrying null leaves it null, so await keeps waiting.
         */
        T value;
        /**
         * Boxed so that null means no failure yet; otherwise it holds the code given to onFailure,
         * such as 401 or 2.
         */
        Integer error;

        @Override
        public void onSuccess(T result) {
            value = result;
        }

        @Override
        public void onFailure(int errorCode) {
            error = errorCode;
        }

        Got<T> await() {
            // Waits through TestHost.await until either outcome is recorded.
            TestHost.await(() -> value != null || error != null);
            return this;
        }
    }

    /**
     * Runs the request with a new receiver and returns that receiver once an outcome arrives, as
     * in call(g -> WarplyManager.redeemCoupon(req, g)).value.
     */
    static <T> Got<T> call(Consumer<Got<T>> call) {
        Got<T> got = new Got<>();
        call.accept(got);
        return got.await();
    }

    LoyaltyServerStub stub;
    /**
     * Events may be posted from threads other than the test's, so a copy-on-write list lets the
     * test stream it while it grows.
     */
    final List<WarplyEventBusManager> events = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        stub = TestHost.start();
        // Registered before any call, so events posted during the test are collected.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        stub.stop();
    }

    @Subscribe
    public void onEvent(WarplyEventBusManager event) {
        events.add(event);
    }

    /**
     * Applies f to each item in order; used to compare lists by one field.
     */
    static <T, R> List<R> map(List<T> items, Function<T, R> f) {
        List<R> out = new ArrayList<>();
        items.forEach(item -> out.add(f.apply(item)));
        return out;
    }

    @Test
    public void refreshTokenStoresTheNewPairAndTheOldOneIsRetired() {
        WarplyDBHelper db = WarplyDBHelper.getInstance(Warply.getWarplyContext());
        // Built before the refresh; reusing it after the pair has changed is expected to be
        // refused.
        WarplyRefreshTokenRequest old = new WarplyRefreshTokenRequest();
        assertNotNull(call((Got<JSONObject> g) -> WarplyManager.refreshToken(new WarplyRefreshTokenRequest(), g)).value);
        assertEquals(stub.accessToken(), db.getAccessToken());
        assertEquals(stub.refreshToken(), db.getRefreshToken());
        assertNotEquals("refresh-1", db.getRefreshToken());
        assertEquals(Integer.valueOf(401), call((Got<JSONObject> g) -> WarplyManager.refreshToken(old, g)).error);
    }

    @Test
    public void getConsumerStoresTheProfileAndAppliesItsFlags() {
        // This call takes no receiver, so the test waits for the helper to hold the consumer.
        WarplyManager.getConsumer();
        TestHost.await(() -> WarplyManagerHelper.getConsumer() != null);
        assertEquals("Μαρία", WarplyManagerHelper.getConsumer().getFirstName());
        // The profile's flags are applied: the non-telco flag, the user tag, a scheduled alarm and
        // a pacing event marked visible.
        assertTrue(WarpUtils.getUserNonTelco(Warply.getWarplyContext()));
        assertEquals("Gold", WarpUtils.getUserTag(Warply.getWarplyContext()));
        AlarmManager alarms = (AlarmManager) Warply.getWarplyContext().getSystemService(Context.ALARM_SERVICE);
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
        assertTrue(events.stream().anyMatch(e -> e.getWarplyPacingEventModel() != null && e.getWarplyPacingEventModel().isVisible()));
    }

    @Test
    public void getMerchantsStoresTheList() {
        WarplyManager.getMerchants();
        TestHost.await(() -> WarplyManagerHelper.getMerchantList() != null);
        assertEquals("Σούπερ Μάρκετ Πειραιά", WarplyManagerHelper.getMerchantList().get(1).getName());
    }

    @Test
    public void getCampaignsMergesSortsAndFiltersThenPostsTheEvent() {
        ArrayList<Campaign> loyalty = call((Got<ArrayList<Campaign>> g) ->
                WarplyManager.getCampaigns(new WarplyGetCampaignsRequest(), g)).value;
        // Sorted by sorting, the ccms offer and the questionnaire left out, c1 once.
        assertEquals(Arrays.asList("sp1", "s2", "s1"), map(loyalty, Campaign::getSessionUUID));
        // The helper keeps its own carousel list and a full list of six, more than the three the
        // receiver gets.
        assertEquals(Arrays.asList("s2", "sq"), map(WarplyManagerHelper.getCarouselList(), Campaign::getSessionUUID));
        assertEquals(6, WarplyManagerHelper.getCampaignList().size());
        // The event may come after the receiver is called, so the test waits for it.
        TestHost.await(() -> events.stream().anyMatch(e -> e.getCampaignsAdded() != null));
    }

    @Test
    public void getMarketCouponsGivesTheActiveOnesAndTheWorkerPostsTheEvent() {
        // Only the active coupons reach the receiver; the helper keeps all three, plus two
        // couponset deals.
        ArrayList<UnifiedCoupon> active = call((Got<ArrayList<UnifiedCoupon>> g) -> WarplyManager.getMarketCoupons(g)).value;
        assertEquals(Arrays.asList("U100", "U200"), map(active, UnifiedCoupon::getBarcode));
        assertEquals(3, WarplyManagerHelper.getMarketCoupons().size());
        assertEquals(2, WarplyManagerHelper.getCouponsetsDeals().size());
        // The helper's list of active market coupons is filled by the worker that posts the event,
        // so it is read only after the event arrives.
        TestHost.await(() -> events.stream().anyMatch(e -> e.getUnifiedCouponsAdded() != null));
        assertEquals(2, WarplyManagerHelper.getMarketCouponsList().size());
    }

    @Test
    public void getUserCouponsMergesWithCouponsetsAndGivesTheActiveOnesByExpiration() {
        CouponList active = userCoupons();
        // The active ones are ordered by expiration, and each is named from its couponset.
        assertEquals(Arrays.asList("A200", "A100"), map(active, Coupon::getCoupon));
        assertEquals(Arrays.asList("Έκπτωση 10%", "Δωρεάν καφές"), map(active, Coupon::getName));
        // A300 is inactive but kept; A400's couponset is gone, so it is dropped.
        assertEquals(Arrays.asList("A100", "A200", "A300"), map(WarplyManagerHelper.getCouponList(), Coupon::getCoupon));
        assertTrue(events.stream().anyMatch(e -> e.getCouponsAdded() != null));
    }

    static CouponList userCoupons() {
        return call((Got<CouponList> g) -> WarplyManager.getUserCoupons(new WarplyUserCouponsRequest(), g)).value;
    }

    @Test
    public void redeemCouponGivesTheUserANewCoupon() {
        JSONObject answer = call((Got<JSONObject> g) -> WarplyManager.redeemCoupon(new WarplyRedeemCouponRequest("cs1"), g)).value;
        // The new coupon's code is in result.coupon of the answer.
        String code = answer.optJSONObject("result").optString("coupon");
        assertTrue(map(userCoupons(), Coupon::getCoupon).contains(code));
        // An unknown couponset is refused with error 2.
        assertEquals(Integer.valueOf(2), call((Got<JSONObject> g) -> WarplyManager.redeemCoupon(new WarplyRedeemCouponRequest("none"), g)).error);
    }

    @Test
    public void aSharedGiftIsOpenedThenAcceptedOnce() {
        // Opening the gift gives status 1.
        assertEquals(1, call((Got<JSONObject> g) -> WarplyManager.cosmoteSharing(new CosmoteSharingRequest("sh1"), g)).value.optInt("status"));
        // Accepting it adds G100 to the user's coupons.
        assertNotNull(call((Got<JSONObject> g) -> WarplyManager.cosmoteRetrieveSharing(new CosmoteRetrieveSharingRequest("sh1", true), g)).value);
        assertTrue(map(userCoupons(), Coupon::getCoupon).contains("G100"));
        // Accepted is state 4, which the sharing handler counts as success; retrieving again fails.
        assertEquals(4, call((Got<JSONObject> g) -> WarplyManager.cosmoteSharing(new CosmoteSharingRequest("sh1"), g)).value.optInt("status"));
        assertEquals(Integer.valueOf(2), call((Got<JSONObject> g) -> WarplyManager.cosmoteRetrieveSharing(new CosmoteRetrieveSharingRequest("sh1", true), g)).error);
        assertEquals(Integer.valueOf(2), call((Got<JSONObject> g) -> WarplyManager.cosmoteSharing(new CosmoteSharingRequest("sh9"), g)).error);
    }

    @Test
    public void cosmoteCouponSharingHandsTheCouponOn() {
        // Sharing to a member gives status 1.
        assertEquals(1, call((Got<JSONObject> g) -> WarplyManager.cosmoteCouponSharing(
                new CosmoteCouponSharingRequest("A100", "6900000002"), g)).value.optInt("status"));
        // To a number that is not a member: an invitation, status 3, also a success.
        assertEquals(3, call((Got<JSONObject> g) -> WarplyManager.cosmoteCouponSharing(
                new CosmoteCouponSharingRequest("A200", "6911111111"), g)).value.optInt("status"));
        // Both shared coupons have left the user's active list.
        assertTrue(userCoupons().isEmpty());
        // A coupon that has already been handed on cannot be shared again.
        assertEquals(Integer.valueOf(2), call((Got<JSONObject> g) -> WarplyManager.cosmoteCouponSharing(
                new CosmoteCouponSharingRequest("A100", "6900000003"), g)).error);
    }

    @Test
    public void getPacingDetailsGivesThePeriodsProgress() {
        PacingDetails week = call((Got<PacingDetails> g) -> WarplyManager.getPacingDetails(new WarplyPacingRequest().setPeriod("week"), g)).value;
        // The week period gives 31000 steps toward a goal of 70000.
        assertEquals(31000, week.getSteps());
        assertEquals(70000, week.getGoal());
        // A status other than 1 reaches the receiver as that status.
        assertEquals(Integer.valueOf(2), call((Got<PacingDetails> g) -> WarplyManager.getPacingDetails(new WarplyPacingRequest().setPeriod("year"), g)).error);
    }

    @Test
    public void submitOrderUsesUpTheMarketCoupon() throws Exception {
        assertNotNull(call((Got<JSONObject> g) -> WarplyManager.submitOrder(new WarplySubmitOrderRequest("m1", "U100"), g)).value);
        // The stub recorded the order with the coupon's barcode.
        assertEquals("U100", stub.getOrders().getJSONObject(0).getString("barcode"));
        // The same coupon cannot pay for a second order.
        assertEquals(Integer.valueOf(2), call((Got<JSONObject> g) -> WarplyManager.submitOrder(new WarplySubmitOrderRequest("m1", "U100"), g)).error);
        // The used coupon no longer appears among the active market coupons.
        assertEquals(Arrays.asList("U200"), map(call((Got<ArrayList<UnifiedCoupon>> g) -> WarplyManager.getMarketCoupons(g)).value,
                UnifiedCoupon::getBarcode));
    }

    @Test
    public void uploadedTripsComeBackInTheHistory() throws Exception {
        // One record keyed by a numeric string and holding its own fields; the history must return
        // exactly this JSON.
        JSONArray records = new JSONArray("[{\"1700000000\":{\"acceleration\":1.5,\"stop_time\":1700000100}}]");
        // The receiver gets 1 for the upload.
        assertEquals(Integer.valueOf(1), call((Got<Integer> g) -> WarplyManager.sendAccelerationDataToServer(records, g)).value);
        JSONArray history = call((Got<JSONArray> g) -> WarplyManager.getTelematicsHistory(g)).value;
        assertEquals(1, history.length());
        assertEquals(records.toString(), history.getJSONObject(0).getJSONArray("records").toString());
        // The stub kept exactly one trip.
        assertEquals(1, stub.getTrips().length());
    }

    @Test
    public void analyticsEventsReachTheServer() throws Exception {
        WarplyAnalyticsManager.logTrackersEvent(Warply.getWarplyContext(), "click", "LoyaltyWalletScreen:DealsBanner");
        WarplyAnalyticsManager.logUrgentEvent("TEL", "NB_CUSTOM_ACTION", new JSONObject().put("session_uuid", "s1"));
        // Both events are sent asynchronously, so the test polls until the stub holds two.
        TestHost.await(() -> {
            try {
                return stub.getEvents().length() == 2;
            } catch (JSONException e) {
                throw new AssertionError(e);
            }
        });
        JSONArray sent = stub.getEvents();
        // The order in which they reach the stub is not fixed, so the urgent one is picked by its
        // urgent flag.
        JSONObject urgent = sent.getJSONObject(sent.getJSONObject(0).getBoolean("urgent") ? 0 : 1);
        assertEquals("TEL", urgent.getString("type"));
        assertEquals("s1", urgent.getJSONObject("metadata").getString("session_uuid"));
    }
}
