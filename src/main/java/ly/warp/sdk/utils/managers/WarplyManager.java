/*
 * Sends the SDK's loyalty requests over one shared OkHttpClient, in one of two ways: directly
 * through post for operations that ApiService lacks, or through the Retrofit ApiService that
 * service() caches. Both ways build the body with body(), sign it with headers(), add bearer() for
 * user calls and route the HTTP outcome through deliver. deliver picks success or a failure code
 * and posts the receiver call to the main looper. Some flows chain calls: getUserCoupons loads
 * couponsets before the user's coupons, and submitOrder turns a 401 into a token refresh. Parsers
 * run before that post, so anything they throw becomes failure code 2.
 */
package ly.warp.sdk.utils.managers;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import ly.warp.sdk.Warply;
import ly.warp.sdk.db.WarplyDBHelper;
import ly.warp.sdk.io.callbacks.CallbackReceiver;
import ly.warp.sdk.io.models.Campaign;
import ly.warp.sdk.io.models.Consumer;
import ly.warp.sdk.io.models.Coupon;
import ly.warp.sdk.io.models.CouponList;
import ly.warp.sdk.io.models.Couponset;
import ly.warp.sdk.io.models.CouponsetsList;
import ly.warp.sdk.io.models.Merchant;
import ly.warp.sdk.io.models.MerchantList;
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
import ly.warp.sdk.io.volley.ApiService;
import ly.warp.sdk.utils.WarpJSONParser;
import ly.warp.sdk.utils.WarplyProperty;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * The SDK's calls to the loyalty server. Every call is a signed JSON post whose body names the
 * operation: {"operation": "...", "data": {...}}. The server answers {"status": 1, "result": ...}
 * on success. Calls that act for the signed-in user go to the oauth path with the access token;
 * an HTTP error reaches the receiver as onFailure(code), so a 401 starts the handlers' own
 * refresh-and-repeat. Results reach the receivers on the main looper.
 */
public class WarplyManager {

    /**
     * Header names, matched index for index with the values from headers(). post pairs the two
     * arrays by position, so reordering either one mislabels the signed headers.
     */
    private static final String[] HEADERS = {"loyalty-date", "loyalty-bundle-id", "unique-device-id", "channel",
            "loyalty-web-id", "loyalty-signature"};
    /**
     * A single client serves both post and the Retrofit service, so both share its connection pool
     * and dispatcher threads.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient();
    /**
     * The base URL the cached sService was built for; service() compares it with the configured
     * URL on every call.
     */
    private static String sBaseUrl;
    private static ApiService sService;

    /** Gives a request's data. */
    interface Data {
        /**
         * Called inside body(), before any request exists. A JSONException here reaches the caller
         * of the public method as IllegalArgumentException and never reaches the receiver.
         */
        JSONObject toJson() throws JSONException;
    }

    /** Turns a status 1 answer into the receiver's result. */
    interface Parser<T> {
        /**
         * Any exception thrown here is caught in deliver and becomes onFailure(2).
         */
        T parse(JSONObject answer) throws Exception;
    }

    public static void refreshToken(WarplyRefreshTokenRequest request, CallbackReceiver<JSONObject> receiver) {
        // The refresh goes to the non-oauth path with no bearer. The parser saves both new tokens
        // before the receiver is posted, so bearer() already reads the new access token when
        // onSuccess runs. If result lacks either token, the JSONException gives onFailure(2) and
        // the stored tokens are left unchanged.
        post(false, "refresh_token", request::toJson, receiver, answer -> {
            JSONObject tokens = answer.getJSONObject("result");
            WarplyDBHelper.getInstance(Warply.getWarplyContext())
                    .saveAuthAccess(tokens.getString("access_token"), tokens.getString("refresh_token"));
            return answer;
        });
    }

    /** Fetches the user's profile into WarplyManagerHelper, through ConsumerHandler. */
    public static void getConsumer() {
        post(true, "consumer", null, new ConsumerHandler(new ConsumerCall()),
                answer -> new Consumer(answer.getJSONObject("result")));
    }

    public static void getMerchants() {
        String[] h = headers();
        // Couponsets-style signed call with no bearer; the parsed list goes only to
        // MerchantsHandler, since this method takes no receiver.
        service().getMerchants(appUuid(), body("merchants", null), h[0], h[1], h[2], h[3], h[4], h[5])
                .enqueue(callback(new MerchantsHandler(), answer -> list(answer, new MerchantList(), Merchant::new)));
    }

    /** The loyalty campaigns, base and personalized merged; the campaigns event follows. */
    public static void getCampaigns(WarplyGetCampaignsRequest request, CallbackReceiver<ArrayList<Campaign>> receiver) {
        // The caller's receiver is reached only through CampaignsLoadedHandler. The outer
        // CampaignsHandler gets the parsed base list along with the request.
        post(false, "campaigns", request::toJson, new CampaignsHandler(request, new CampaignsLoadedHandler(receiver)),
                answer -> list(answer, new ArrayList<>(), Campaign::new));
    }

    public static void getCampaignsPersonalized(WarplyGetCampaignsRequest request, CallbackReceiver<ArrayList<Campaign>> receiver) {
        // Sent on the oauth path with the bearer, unlike getCampaigns, and parsed the same way.
        // The list goes straight to the caller's receiver.
        post(true, "campaigns_personalized", request::toJson, receiver, answer -> list(answer, new ArrayList<>(), Campaign::new));
    }

    /** The active market coupons; all of them and the couponsets go to WarplyManagerHelper. */
    public static void getMarketCoupons(CallbackReceiver<ArrayList<UnifiedCoupon>> receiver) {
        ApiService service = service();
        String[] h = headers();
        // Couponsets are requested without a bearer. MarketCouponsHandler is given this same
        // service instance together with the receiver.
        service.getCouponsets(appUuid(), body("couponsets", null), h[0], h[1], h[2], h[3], h[4], h[5])
                .enqueue(new MarketCouponsHandler(service, receiver));
    }

    /**
     * Takes the caller's service and a raw Retrofit callback, so the callback, not deliver, reads
     * the answer. It runs on that service's callback executor.
     */
    static void getUnifiedCouponsRetro(ApiService service, Callback<ResponseBody> callback) {
        String[] h = headers();
        service.getUnifiedCoupons(appUuid(), body("unified_coupons", null), h[0], h[1], h[2], h[3], h[4], h[5], bearer())
                .enqueue(callback);
    }

    /** The user's active coupons by expiration, each completed from its couponset. */
    public static void getUserCoupons(WarplyUserCouponsRequest request, CallbackReceiver<CouponList> receiver) {
        ApiService service = service();
        String[] h = headers();
        // The calls run in order: the couponsets call first, and user_coupons only after it
        // succeeds. A couponsets failure therefore reaches the receiver with its code, and
        // user_coupons is never sent.
        service.getCouponsets(appUuid(), body("couponsets", null), h[0], h[1], h[2], h[3], h[4], h[5])
                .enqueue(callback(new CallbackReceiver<CouponsetsList>() {
                    @Override
                    public void onSuccess(CouponsetsList couponsets) {
                        // Fresh headers are taken for the second call, because the date and
                        // signature are fixed at the moment headers() runs.
                        String[] hc = headers();
                        UnifiedCouponsHandler parent = new UnifiedCouponsHandler(new UserCouponsCall(receiver, request));
                        // UserCouponsHandler gets the parsed coupons, the couponsets from the
                        // first call and the UnifiedCouponsHandler that wraps the caller's
                        // receiver and request.
                        service.getUserCoupons(appUuid(), body("user_coupons", request::toJson), hc[0], hc[1], hc[2], hc[3], hc[4], hc[5], bearer())
                                .enqueue(callback(new UserCouponsHandler(parent, couponsets), answer -> list(answer, new CouponList(), Coupon::new)));
                    }

                    @Override
                    public void onFailure(int errorCode) {
                        receiver.onFailure(errorCode);
                    }
                }, answer -> list(answer, new CouponsetsList(), Couponset::new)));
    }

    public static void redeemCoupon(WarplyRedeemCouponRequest request, CallbackReceiver<JSONObject> receiver) {
        // With no parser, the handler gets every 200 answer whole, whatever its status, and has to
        // read status itself. The same holds for the three sharing calls below.
        post(true, "redeem_coupon", request::toJson, new RedeemCouponHandler(receiver, request), null);
    }

    public static void cosmoteSharing(CosmoteSharingRequest request, CallbackReceiver<JSONObject> receiver) {
        post(true, "sharing", request::toJson, new CosmoteSharingHandler(receiver, request), null);
    }

    public static void cosmoteRetrieveSharing(CosmoteRetrieveSharingRequest request, CallbackReceiver<JSONObject> receiver) {
        post(true, "retrieve_sharing", request::toJson, new CosmoteRetrieveSharingHandler(receiver, request), null);
    }

    public static void cosmoteCouponSharing(CosmoteCouponSharingRequest request, CallbackReceiver<JSONObject> receiver) {
        post(true, "coupon_sharing", request::toJson, new CosmoteCouponSharingHandler(receiver, request), null);
    }

    public static void getPacingDetails(WarplyPacingRequest request, CallbackReceiver<PacingDetails> receiver) {
        post(true, "pacing", request::toJson, new PacingHandler(new PacingCall(receiver, request)),
                answer -> new PacingDetails(answer.getJSONObject("result")));
    }

    public static void submitOrder(WarplySubmitOrderRequest request, CallbackReceiver<JSONObject> receiver) {
        // The parser returns the answer unchanged. Unlike redeemCoupon, a 200 whose status is not
        // 1 therefore arrives as onFailure with that status. For example, {"status": 0} gives
        // onFailure(0).
        post(true, "submit_order", request::toJson, new CallbackReceiver<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) {
                receiver.onSuccess(result);
            }

            @Override
            public void onFailure(int errorCode) {
                // Only a 401 takes the refresh path. refreshToken is handed a SubmitOrderRetry
                // wrapping a MarketCouponsHandler that carries this request and receiver. Any
                // other code, including 2 for a transport failure, goes straight to the receiver.
                if (errorCode == 401) {
                    MarketCouponsHandler retry = new MarketCouponsHandler(null, receiver);
                    retry.request = request;
                    refreshToken(new WarplyRefreshTokenRequest(), new SubmitOrderRetry(retry));
                } else {
                    receiver.onFailure(errorCode);
                }
            }
        }, answer -> answer);
    }

    /** Uploads a trip's records; the receiver gets the trip's id. */
    public static void sendAccelerationDataToServer(JSONArray records, CallbackReceiver<Integer> receiver) {
        String[] h = headers();
        // The data sent is {"records": records}. A 200 answer whose result lacks trip_id fails
        // with 2 through the parser.
        service().sendTelematicsData(appUuid(), body("telematics", () -> new JSONObject().put("records", records)),
                        h[0], h[1], h[2], h[3], h[4], h[5], bearer())
                .enqueue(callback(receiver, answer -> answer.getJSONObject("result").getInt("trip_id")));
    }

    /** The user's uploaded trips, each {"trip_id", "date", "records"}. */
    public static void getTelematicsHistory(CallbackReceiver<JSONArray> receiver) {
        String[] h = headers();
        // The result array is passed on as is, with no per-item parsing, so a malformed trip does
        // not fail the call.
        service().getTelematicsHistoy(appUuid(), body("telematics_history", null), h[0], h[1], h[2], h[3], h[4], h[5], bearer())
                .enqueue(callback(receiver, answer -> answer.getJSONArray("result")));
    }

    public static boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) Warply.getWarplyContext().getSystemService(Context.ACTIVITY_SERVICE);
        // Matches by fully qualified class name against every running service the ActivityManager
        // reports. Returns false when none matches, including when the list is empty.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Posts an operation that ApiService does not declare, signed as ApiService's calls are. With
     * a parser the answer must have status 1; without one the whole answer goes to the receiver.
     */
    static <T> void post(boolean oauth, String operation, Data data, CallbackReceiver<T> receiver, Parser<T> parser) {
        // The path starts with a slash, so resolve replaces any path in the base URL and keeps
        // only its scheme, host and port. Only the oauth path gets the Authorization header below.
        String path = oauth ? "/oauth/" + appUuid() + "/context" : "/api/mobile/v2/" + appUuid() + "/context/";
        Request.Builder request = new Request.Builder()
                .url(HttpUrl.get(WarplyProperty.getBaseUrl(Warply.getWarplyContext())).resolve(path))
                .post(body(operation, data));
        // Headers are computed once for this request. A null value is skipped, so that header is
        // left out rather than sent.
        String[] h = headers();
        for (int i = 0; i < HEADERS.length; i++) {
            if (h[i] != null) {
                request.header(HEADERS[i], h[i]);
            }
        }
        if (oauth) {
            request.header("Authorization", bearer());
        }
        // OkHttp runs these callbacks on its own threads, and deliver then moves the receiver call
        // onto the main looper.
        CLIENT.newCall(request.build()).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(@NonNull okhttp3.Call call, @NonNull IOException e) {
                // A transport failure, such as no connection, has no HTTP code and maps to 2 with
                // no body.
                deliver(2, null, receiver, parser);
            }

            @Override
            public void onResponse(@NonNull okhttp3.Call call, @NonNull okhttp3.Response response) throws IOException {
                // try-with-resources closes the body after it is read. A null body reaches deliver
                // as null and, on a 200, gives onFailure(2).
                try (ResponseBody body = response.body()) {
                    deliver(response.code(), body == null ? null : body.string(), receiver, parser);
                }
            }
        });
    }

    /** Hands an ApiService answer to a receiver, as post does. */
    private static <T> Callback<ResponseBody> callback(CallbackReceiver<T> receiver, Parser<T> parser) {
        // Retrofit calls these methods on the executor set in service(), which is the main thread.
        // deliver still posts again, so the receiver runs on a later turn of the main loop.
        return new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                String body = null;
                try (ResponseBody responseBody = response.body()) {
                    body = responseBody == null ? null : responseBody.string();
                } catch (IOException e) {
                    // An unreadable body is an unparsable one.
                }
                deliver(response.code(), body, receiver, parser);
            }

            @Override
            public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                deliver(2, null, receiver, parser);
            }
        };
    }

    /**
     * An HTTP error gives its code, a transport failure 2 (as the handlers give it), an unparsable
     * answer 2, and, with a parser, a status other than 1 gives that status (2 if missing).
     */
    @SuppressWarnings("unchecked")
    private static <T> void deliver(int code, String body, CallbackReceiver<T> receiver, Parser<T> parser) {
        // The body is parsed before the code is checked, but an error code wins. For example, a
        // 404 with a valid JSON body still gives onFailure(404).
        JSONObject answer = WarpJSONParser.getJSONFromString(body);
        Runnable outcome;
        if (code != 200) {
            outcome = () -> receiver.onFailure(code);
        } else if (answer == null) {
            outcome = () -> receiver.onFailure(2);
        } else if (parser == null) {
            // Unchecked cast: a call without a parser must use a JSONObject receiver. A receiver
            // of any other type fails with ClassCastException when called.
            outcome = () -> receiver.onSuccess((T) answer);
        } else if (answer.optInt("status", 2) != 1) {
            // Worked cases for a 200 with a parser: status 1 goes on to parse, {"status": 3} gives
            // onFailure(3), and a missing status gives onFailure(2).
            outcome = () -> receiver.onFailure(answer.optInt("status", 2));
        } else {
            try {
                // Parsing runs here on the calling thread: OkHttp's thread for post, the main
                // thread for Retrofit. Side effects such as refreshToken's token save therefore
                // finish before the receiver is posted.
                T result = parser.parse(answer);
                outcome = () -> receiver.onSuccess(result);
            } catch (Exception e) {
                outcome = () -> receiver.onFailure(2);
            }
        }
        // Every outcome, success or failure, is posted to the main looper, never run inline, so
        // receivers always run on the main thread.
        new Handler(Looper.getMainLooper()).post(outcome);
    }

    /**
     * Items are parsed in array order into the given list, and an empty array gives an empty list.
     * A missing result array, or any item that throws, aborts the whole list and gives
     * onFailure(2) through deliver.
     */
    private static <T, L extends ArrayList<T>> L list(JSONObject answer, L list, Parser<T> item) throws Exception {
        JSONArray result = answer.getJSONArray("result");
        for (int i = 0; i < result.length(); i++) {
            list.add(item.parse(result.getJSONObject(i)));
        }
        return list;
    }

    /**
     * synchronized so that two threads never build or swap the service at the same moment. The
     * service is rebuilt whenever the configured base URL differs from the cached one. Retrofit
     * requires the base URL's path to end in a slash and throws otherwise. Callbacks go through
     * main::post, so ApiService answers arrive on the main thread.
     */
    private static synchronized ApiService service() {
        String baseUrl = WarplyProperty.getBaseUrl(Warply.getWarplyContext());
        if (sService == null || !baseUrl.equals(sBaseUrl)) {
            Handler main = new Handler(Looper.getMainLooper());
            sService = new Retrofit.Builder().baseUrl(baseUrl).client(CLIENT).callbackExecutor(main::post).build()
                    .create(ApiService.class);
            sBaseUrl = baseUrl;
        }
        return sService;
    }

    private static String appUuid() {
        return WarplyProperty.getAppUuid(Warply.getWarplyContext());
    }

    private static String bearer() {
        // The stored access token is read on every call, so a token saved by refreshToken applies
        // from the next request on.
        return "Bearer " + WarplyDBHelper.getInstance(Warply.getWarplyContext()).getAccessToken();
    }

    static RequestBody body(String operation, Data data) {
        try {
            // Missing data becomes an empty object. For example, a call with no data sends
            // {"operation":"couponsets","data":{}}.
            JSONObject body = new JSONObject().put("operation", operation).put("data", data == null ? new JSONObject() : data.toJson());
            return RequestBody.create(MediaType.get("application/json"), body.toString());
        } catch (JSONException e) {
            // Thrown to the caller of the public method before any request exists; no receiver
            // method is called.
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * The signing header values, in ApiService's order: date (seconds), bundle id, device id,
     * channel, web id, and the signature: SHA-256 (hex) of the signature key and the date.
     */
    private static String[] headers() {
        Context context = Warply.getWarplyContext();
        // Whole seconds since the epoch; for example, 5999 ms gives "5". The same string fills the
        // date header and follows the key in the signed text.
        String date = String.valueOf(System.currentTimeMillis() / 1000);
        String signature;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest((WarplyProperty.getSignatureKey(context) + date).getBytes(StandardCharsets.UTF_8));
            // BigInteger drops leading zero bytes, and %064x pads the result back to 64 hex
            // digits, the full 32-byte digest.
            signature = String.format("%064x", new BigInteger(1, hash));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
        // The order must match HEADERS. ANDROID_ID can be null, and post then leaves the device id
        // header out.
        return new String[]{date, context.getPackageName(),
                Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID), "mobile",
                WarplyProperty.getWebId(context), signature};
    }
}
