/*
 * Declares Retrofit calls that each POST a caller-built JSON body to a per-app context URL and
 * hand back the raw, unparsed response. Requests go to one of two paths: the v2 context path,
 * which carries only the signing headers, or the oauth context path, which adds an Authorization
 * header. Each method takes the same date, bundle, device, channel, web id and signature header
 * values, so callers must compute the signature before calling. Retrofit builds the implementation
 * at runtime, and nothing runs until the returned Call is executed or enqueued.
 */
package ly.warp.sdk.io.volley;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * The leading slash in every path makes Retrofit resolve it against the base URL's host root, so
 * any path segment in the base URL is dropped.
 */
public interface ApiService {

    /**
     * Sends to the v2 path with no Authorization header. Retrofit rejects a null appUuid, while
     * null header values are simply left out of the request.
     */
    @Headers({"Content-Type: application/json"})
    @POST("/api/mobile/v2/{app_uuid}/context/")
    Call<ResponseBody> getMerchants(@Path("app_uuid") String appUuid, @Body RequestBody body, @Header("loyalty-date") String loyaltyDate,
                                    @Header("loyalty-bundle-id") String bundleId, @Header("unique-device-id") String deviceId, @Header("channel") String channel,
                                    @Header("loyalty-web-id") String webId, @Header("loyalty-signature") String signature);

    /**
     * Takes eight arguments and reaches the v2 path; its nine-argument overload further down goes
     * to the oauth path.
     */
    @Headers({"Content-Type: application/json"})
    @POST("/api/mobile/v2/{app_uuid}/context/")
    Call<ResponseBody> getCouponsets(@Path("app_uuid") String appUuid, @Body RequestBody body, @Header("loyalty-date") String loyaltyDate,
                                     @Header("loyalty-bundle-id") String bundleId, @Header("unique-device-id") String deviceId, @Header("channel") String channel,
                                     @Header("loyalty-web-id") String webId, @Header("loyalty-signature") String signature);

    /**
     * This and every later method share the same oauth URL and header set, so on the wire they
     * differ only in the RequestBody the caller passes.
     */
    @Headers({"Content-Type: application/json"})
    @POST("/oauth/{app_uuid}/context")
    Call<ResponseBody> getUnifiedCoupons(@Path("app_uuid") String appUuid, @Body RequestBody body, @Header("loyalty-date") String loyaltyDate,
                                         @Header("loyalty-bundle-id") String bundleId, @Header("unique-device-id") String deviceId, @Header("channel") String channel,
                                         @Header("loyalty-web-id") String webId, @Header("loyalty-signature") String signature, @Header("Authorization") String authorization);


    /**
     * Sends the same request shape as getUnifiedCoupons. The Authorization value goes out exactly
     * as given, so the caller must include any scheme prefix.
     */
    @Headers({"Content-Type: application/json"})
    @POST("/oauth/{app_uuid}/context")
    Call<ResponseBody> getUserCoupons(@Path("app_uuid") String appUuid, @Body RequestBody body, @Header("loyalty-date") String loyaltyDate,
                                         @Header("loyalty-bundle-id") String bundleId, @Header("unique-device-id") String deviceId, @Header("channel") String channel,
                                         @Header("loyalty-web-id") String webId, @Header("loyalty-signature") String signature, @Header("Authorization") String authorization);

    /**
     * Overloads the getCouponsets above. Java picks the overload by argument count: nine
     * arguments reach the oauth path with Authorization, eight reach the v2 path without it.
     * Adding or removing a parameter on either method can silently redirect existing callers to
     * the other one.
     */
    @Headers({"Content-Type: application/json"})
    @POST("/oauth/{app_uuid}/context")
    Call<ResponseBody> getCouponsets(@Path("app_uuid") String appUuid, @Body RequestBody body, @Header("loyalty-date") String loyaltyDate,
                                      @Header("loyalty-bundle-id") String bundleId, @Header("unique-device-id") String deviceId, @Header("channel") String channel,
                                      @Header("loyalty-web-id") String webId, @Header("loyalty-signature") String signature, @Header("Authorization") String authorization);

    /**
     * The result is a raw ResponseBody, so the caller must read and close it, because Retrofit
     * does not parse it.
     */
    @Headers({"Content-Type: application/json"})
    @POST("/oauth/{app_uuid}/context")
    Call<ResponseBody> sendTelematicsData(@Path("app_uuid") String appUuid, @Body RequestBody body, @Header("loyalty-date") String loyaltyDate,
                                          @Header("loyalty-bundle-id") String bundleId, @Header("unique-device-id") String deviceId, @Header("channel") String channel,
                                          @Header("loyalty-web-id") String webId, @Header("loyalty-signature") String signature, @Header("Authorization") String authorization);

    /**
     * Same oauth request shape. A non-2xx status still reaches the caller as a Response rather
     * than an exception, so the caller must check it.
     */
    @Headers({"Content-Type: application/json"})
    @POST("/oauth/{app_uuid}/context")
    Call<ResponseBody> cancelUnifiedCoupon(@Path("app_uuid") String appUuid, @Body RequestBody body, @Header("loyalty-date") String loyaltyDate,
                                           @Header("loyalty-bundle-id") String bundleId, @Header("unique-device-id") String deviceId, @Header("channel") String channel,
                                           @Header("loyalty-web-id") String webId, @Header("loyalty-signature") String signature, @Header("Authorization") String authorization);

    /**
     * The method name is spelled getTelematicsHistoy, and callers must use that exact spelling.
     */
    @Headers({"Content-Type: application/json"})
    @POST("/oauth/{app_uuid}/context")
    Call<ResponseBody> getTelematicsHistoy(@Path("app_uuid") String appUuid, @Body RequestBody body, @Header("loyalty-date") String loyaltyDate,
                                           @Header("loyalty-bundle-id") String bundleId, @Header("unique-device-id") String deviceId, @Header("channel") String channel,
                                           @Header("loyalty-web-id") String webId, @Header("loyalty-signature") String signature, @Header("Authorization") String authorization);

    /**
     * Identical in signature to getTelematicsHistoy, so the body alone determines what the server
     * returns.
     */
    @Headers({"Content-Type: application/json"})
    @POST("/oauth/{app_uuid}/context")
    Call<ResponseBody> getTripMetrics(@Path("app_uuid") String appUuid, @Body RequestBody body, @Header("loyalty-date") String loyaltyDate,
                                           @Header("loyalty-bundle-id") String bundleId, @Header("unique-device-id") String deviceId, @Header("channel") String channel,
                                           @Header("loyalty-web-id") String webId, @Header("loyalty-signature") String signature, @Header("Authorization") String authorization);

    /**
     * Final oauth call. As with the others, appUuid is URL-encoded into the path segment because
     * the Path annotation does not set encoded.
     */
    @Headers({"Content-Type: application/json"})
    @POST("/oauth/{app_uuid}/context")
    Call<ResponseBody> rateTrip(@Path("app_uuid") String appUuid, @Body RequestBody body, @Header("loyalty-date") String loyaltyDate,
                                      @Header("loyalty-bundle-id") String bundleId, @Header("unique-device-id") String deviceId, @Header("channel") String channel,
                                      @Header("loyalty-web-id") String webId, @Header("loyalty-signature") String signature, @Header("Authorization") String authorization);

}
