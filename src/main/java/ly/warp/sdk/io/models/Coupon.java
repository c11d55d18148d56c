/*
 * Builds a coupon from its server JSON, holding code, couponset uuid and status as final fields
 * and a parsed expiration, while the display fields stay null until their setters run. The
 * expiration uses the yyyy-MM-dd HH:mm pattern in the US locale.
 */
package ly.warp.sdk.io.models;

import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A coupon the user holds. The server gives its code, couponset, status and expiration; the rest
 * is copied from its couponset when the user's coupons are merged with the couponsets.
 */
public class Coupon {

    private final String coupon;
    private final String couponsetUuid;
    private final int status;
    private Date expirationDate;
    private String name;
    private String description;
    private String image;
    private String merchantUuid;
    private String innerText;
    private String discount_type;
    private String final_price;

    public Coupon(JSONObject json) {
        coupon = json.optString("coupon");
        couponsetUuid = json.optString("couponset_uuid");
        // A missing status reads as 0, so such a coupon counts as not active.
        status = json.optInt("status");
        try {
            // A missing key reads as an empty string, which fails to parse and leaves the date
            // null, so readers of getExpirationDate must handle null.
            expirationDate = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).parse(json.optString("expiration"));
        } catch (ParseException e) {
            expirationDate = null;
        }
    }

    /** The coupon's code. */
    public String getCoupon() {
        return coupon;
    }

    public String getCouponsetUuid() {
        return couponsetUuid;
    }

    /** 1 when the coupon is active. */
    public int getStatus() {
        return status;
    }

    public Date getExpirationDate() {
        return expirationDate;
    }

    /**
     * Null until setName is called, so a coupon not yet merged with its couponset has no name.
     */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setMerchantUuid(String merchantUuid) {
        this.merchantUuid = merchantUuid;
    }

    public void setInnerText(String innerText) {
        this.innerText = innerText;
    }

    public void setDiscount_type(String discount_type) {
        this.discount_type = discount_type;
    }

    public void setFinal_price(String final_price) {
        this.final_price = final_price;
    }
}
