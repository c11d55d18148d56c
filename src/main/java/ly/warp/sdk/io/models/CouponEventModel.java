package ly.warp.sdk.io.models;

/** The web page retrieved a coupon. */
public class CouponEventModel {
}
