package ly.warp.sdk.io.models;

import org.json.JSONObject;

/** A market coupon: a barcode the user shows at the shop. */
public class UnifiedCoupon {

    private final String barcode;
    private final String status;
    private final String finalPrice;

    public UnifiedCoupon(JSONObject json) {
        barcode = json.optString("barcode");
        // Null, not "", when absent, so compare as "active".equals(status).
        status = json.optString("status", null);
        finalPrice = json.optString("final_price");
    }

    public String getBarcode() {
        return barcode;
    }

    /** "active" while the coupon can be used. */
    public String getStatus() {
        return status;
    }

    public String getFinalPrice() {
        return finalPrice;
    }
}
