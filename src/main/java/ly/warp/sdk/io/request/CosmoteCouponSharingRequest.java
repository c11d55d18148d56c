package ly.warp.sdk.io.request;

import org.json.JSONException;
import org.json.JSONObject;

/** Shares one of the user's coupons with a phone number. */
public class CosmoteCouponSharingRequest {

    private final String coupon;
    private final String msisdn;

    public CosmoteCouponSharingRequest(String coupon, String msisdn) {
        this.coupon = coupon;
        this.msisdn = msisdn;
    }

    public JSONObject toJson() throws JSONException {
        // JSONObject.put drops a key whose value is null, so a null msisdn is left out of the
        // body.
        return new JSONObject().put("coupon", coupon).put("msisdn", msisdn);
    }
}
