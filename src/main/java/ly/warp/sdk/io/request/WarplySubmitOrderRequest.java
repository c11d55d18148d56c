/*
 * Holds a merchant uuid and a barcode and writes them as the merchant_uuid and barcode keys of one
 * JSON object.
 */
package ly.warp.sdk.io.request;

import org.json.JSONException;
import org.json.JSONObject;

/** Orders at a merchant, paying with an active market coupon. */
public class WarplySubmitOrderRequest {

    private final String merchantUuid;
    private final String barcode;

    public WarplySubmitOrderRequest(String merchantUuid, String barcode) {
        this.merchantUuid = merchantUuid;
        this.barcode = barcode;
    }

    public JSONObject toJson() throws JSONException {
        // JSONObject.put with a null value removes the key, so a null argument leaves that key out
        // of the body.
        return new JSONObject().put("merchant_uuid", merchantUuid).put("barcode", barcode);
    }
}
