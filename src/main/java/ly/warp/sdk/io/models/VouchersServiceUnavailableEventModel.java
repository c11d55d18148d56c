package ly.warp.sdk.io.models;

/** Posted by the host when its vouchers service is unavailable. */
public class VouchersServiceUnavailableEventModel {
}
