package ly.warp.sdk.io.models;

/** The user's coupons in WarplyManagerHelper were updated. */
public class CouponsAddedEventModel {
}
