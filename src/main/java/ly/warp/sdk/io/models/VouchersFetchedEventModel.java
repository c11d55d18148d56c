package ly.warp.sdk.io.models;

/** Posted by the host once it has fetched the vouchers. */
public class VouchersFetchedEventModel {
}
