/*
 * Tests how WarplyManager handles a rejected access token and answers that are not a success,
 * using call() and Got from WarplyManagerTest to run each request and wait for its outcome. The
 * token tests run against the loyalty server stub started in setUp, with the stored token pair set
 * before each call. The error test points the base URL at a second local server built by
 * answerWith, which gives every request one fixed status and body. It then checks the error code
 * each call reports.
 */
package ly.warp.sdk.utils.managers;

import static ly.warp.sdk.utils.managers.WarplyManagerTest.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import ly.warp.sdk.TestHost;
import ly.warp.sdk.Warply;
import ly.warp.sdk.db.WarplyDBHelper;
import ly.warp.sdk.io.models.Campaign;
import ly.warp.sdk.io.models.CouponList;
import ly.warp.sdk.io.models.PacingDetails;
import ly.warp.sdk.io.models.UnifiedCoupon;
import ly.warp.sdk.io.request.CosmoteCouponSharingRequest;
import ly.warp.sdk.io.request.CosmoteRetrieveSharingRequest;
import ly.warp.sdk.io.request.CosmoteSharingRequest;
import ly.warp.sdk.io.request.WarplyGetCampaignsRequest;
import ly.warp.sdk.io.request.WarplyPacingRequest;
import ly.warp.sdk.io.request.WarplyRedeemCouponRequest;
import ly.warp.sdk.io.request.WarplySubmitOrderRequest;
import ly.warp.sdk.io.request.WarplyUserCouponsRequest;
import ly.warp.sdk.stubs.LoyaltyServerStub;
import ly.warp.sdk.utils.WarplyProperty;
import ly.warp.sdk.utils.managers.WarplyManagerTest.Got;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The token refresh, and answers that are not a success. */
@RunWith(RobolectricTestRunner.class)
public class WarplyManagerErrorsTest {

    LoyaltyServerStub stub;
    /**
     * Created by answerWith and null until then, so tearDown stops it only if a test made one.
     */
    HttpServer other;
    WarplyDBHelper db;

    @Before
    public void setUp() throws Exception {
        stub = TestHost.start();
        // Tokens are written and read through this helper.
        db = WarplyDBHelper.getInstance(Warply.getWarplyContext());
    }

    @After
    public void tearDown() {
        stub.stop();
        if (other != null) {
            other.stop(0);
        }
    }

    /** Each handler's own refresh: the stale token gets a 401, the call is repeated with the new one. */
    @Test
    public void a401RefreshesTheTokenAndRepeatsTheCall() {
        // A stale access token paired with the stub's current refresh token: the first answer is a
        // 401, and the handler must refresh and repeat the call. The pair is reset before each
        // call because each successful refresh stores a fresh token.
        db.saveAuthAccess("stale", stub.refreshToken());
        assertNotNull(call((Got<JSONObject> g) -> WarplyManager.redeemCoupon(new WarplyRedeemCouponRequest("cs2"), g)).value);
        db.saveAuthAccess("stale", stub.refreshToken());
        assertNotNull(call((Got<JSONObject> g) -> WarplyManager.cosmoteSharing(new CosmoteSharingRequest("sh1"), g)).value);
        db.saveAuthAccess("stale", stub.refreshToken());
        assertNotNull(call((Got<JSONObject> g) -> WarplyManager.cosmoteRetrieveSharing(new CosmoteRetrieveSharingRequest("sh1", false), g)).value);
        db.saveAuthAccess("stale", stub.refreshToken());
        assertNotNull(call((Got<JSONObject> g) -> WarplyManager.cosmoteCouponSharing(new CosmoteCouponSharingRequest("A100", "6900000002"), g)).value);
        db.saveAuthAccess("stale", stub.refreshToken());
        assertNotNull(call((Got<PacingDetails> g) -> WarplyManager.getPacingDetails(new WarplyPacingRequest(), g)).value);
        db.saveAuthAccess("stale", stub.refreshToken());
        // The repeated coupons call returns the user's two active coupons.
        assertEquals(2, call((Got<CouponList> g) -> WarplyManager.getUserCoupons(new WarplyUserCouponsRequest(), g)).value.size());
        db.saveAuthAccess("stale", stub.refreshToken());
        assertNotNull(call((Got<JSONObject> g) -> WarplyManager.submitOrder(new WarplySubmitOrderRequest("m2", "U200"), g)).value);
        // The refreshed token is what stays stored.
        assertEquals(stub.accessToken(), db.getAccessToken());
    }

    @Test
    public void aRefusedRefreshFailsTheCallWith401() {
        // With the refresh token stale too, the refresh is refused and the call itself reports
        // 401.
        db.saveAuthAccess("stale", "stale");
        assertEquals(Integer.valueOf(401), call((Got<JSONObject> g) -> WarplyManager.redeemCoupon(new WarplyRedeemCouponRequest("cs2"), g)).error);
        assertEquals(Integer.valueOf(401), call((Got<PacingDetails> g) -> WarplyManager.getPacingDetails(new WarplyPacingRequest(), g)).error);
        assertEquals(Integer.valueOf(401), call((Got<JSONObject> g) -> WarplyManager.submitOrder(new WarplySubmitOrderRequest("m2", "U200"), g)).error);
        // A refused refresh leaves the stored token as it was.
        assertEquals("stale", db.getAccessToken());
    }

    /** Points the SDK at a server that gives every call the same answer. */
    void answerWith(int code, String body) throws Exception {
        // Only one such server runs at a time.
        if (other != null) {
            other.stop(0);
        }
        // Port 0 lets the system pick a free port on the loopback address; the root context
        // answers every path.
        other = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        other.createContext("/", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The length is the byte count, so a body with non-ASCII text is sized correctly.
            exchange.sendResponseHeaders(code, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        // Started before the base URL is switched, so the next call finds it listening.
        other.start();
        Context app = Warply.getWarplyContext();
        // Later calls go to this server because BASE_URL in the app metadata now points at it.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData
                .putString(WarplyProperty.BASE_URL, "http://" + other.getAddress().getAddress().getHostAddress() + ":" + other.getAddress().getPort());
    }

    @Test
    public void anHttpErrorOrAnUnparsableOrStatuslessAnswerFails() throws Exception {
        // A 500 is reported as 500 even though its body carries status 1.
        answerWith(500, "{\"status\":1,\"result\":[]}");
        assertEquals(Integer.valueOf(500), call((Got<ArrayList<Campaign>> g) -> WarplyManager.getCampaigns(new WarplyGetCampaignsRequest(), g)).error);
        assertEquals(Integer.valueOf(500), call((Got<ArrayList<UnifiedCoupon>> g) -> WarplyManager.getMarketCoupons(g)).error);
        // A 200 whose body is not JSON fails with 2.
        answerWith(200, "<html></html>");
        assertEquals(Integer.valueOf(2), call((Got<ArrayList<Campaign>> g) -> WarplyManager.getCampaigns(new WarplyGetCampaignsRequest(), g)).error);
        assertEquals(Integer.valueOf(2), call((Got<ArrayList<UnifiedCoupon>> g) -> WarplyManager.getMarketCoupons(g)).error);
        assertEquals(Integer.valueOf(2), call((Got<JSONObject> g) -> WarplyManager.cosmoteSharing(new CosmoteSharingRequest("sh1"), g)).error);
        // Valid JSON without a status field also fails with 2.
        answerWith(200, "{\"result\":[]}");
        assertEquals(Integer.valueOf(2), call((Got<ArrayList<Campaign>> g) -> WarplyManager.getCampaigns(new WarplyGetCampaignsRequest(), g)).error);
        assertEquals(Integer.valueOf(2), call((Got<ArrayList<UnifiedCoupon>> g) -> WarplyManager.getMarketCoupons(g)).error);
        assertEquals(Integer.valueOf(2), call((Got<JSONObject> g) -> WarplyManager.cosmoteCouponSharing(new CosmoteCouponSharingRequest("A100", "6900000002"), g)).error);
    }
}
