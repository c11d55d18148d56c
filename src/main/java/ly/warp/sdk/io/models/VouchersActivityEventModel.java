package ly.warp.sdk.io.models;

/** The wallet's vouchers card was tapped: the host opens its vouchers screen. */
public class VouchersActivityEventModel {
}
