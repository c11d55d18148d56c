package ly.warp.sdk.io.models;

/** The market coupons in WarplyManagerHelper were updated. */
public class UnifiedCouponsAddedEventModel {
}
