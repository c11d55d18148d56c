package ly.warp.sdk.io.request;

import org.json.JSONException;
import org.json.JSONObject;

/** Redeems a couponset for a coupon of the user's. */
public class WarplyRedeemCouponRequest {

    private final String couponsetUuid;

    public WarplyRedeemCouponRequest(String couponsetUuid) {
        this.couponsetUuid = couponsetUuid;
    }

    public JSONObject toJson() throws JSONException {
        // A null uuid leaves couponset_uuid out, so the body is an empty object.
        return new JSONObject().put("couponset_uuid", couponsetUuid);
    }
}
