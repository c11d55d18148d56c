package ly.warp.sdk.io.models;

/** The web page created or cancelled a unified coupon: the host reloads them. */
public class RefreshUnifiedCouponsEventModel {
}
