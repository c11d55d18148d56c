/*
 * Reads a couponset's uuid, name, short description, preview image, merchant and pricing strings
 * from server JSON into immutable fields. Keys missing from the JSON give empty strings, never
 * null.
 */
package ly.warp.sdk.io.models;

import org.json.JSONObject;

/** An offer the user can redeem for a coupon. Built from null too: then every field is "". */
public class Couponset {

    private final String uuid;
    private final String name;
    private final String shortDescription;
    private final String imgPreview;
    private final String merchantUuid;
    private final String innerText;
    private final String discount_type;
    private final String final_price;

    public Couponset(JSONObject json) {
        // Swapping null for an empty object lets every optString below fall back to an empty
        // string through the same path.
        if (json == null) {
            json = new JSONObject();
        }
        uuid = json.optString("uuid");
        name = json.optString("name");
        shortDescription = json.optString("short_description");
        imgPreview = json.optString("img_preview");
        merchantUuid = json.optString("merchant_uuid");
        innerText = json.optString("inner_text");
        discount_type = json.optString("discount_type");
        // The price is kept as the server's text, not a number, so nothing here can fail to parse.
        final_price = json.optString("final_price");
    }

    public String getUuid() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public String getShortDescription() {
        return shortDescription;
    }

    public String getImgPreview() {
        return imgPreview;
    }

    public String getMerchantUuid() {
        return merchantUuid;
    }

    public String getInnerText() {
        return innerText;
    }

    public String getDiscount_type() {
        return discount_type;
    }

    public String getFinal_price() {
        return final_price;
    }
}
