/*
 * When run, reports the stored status as a failure to the receiver of the given coupon-sharing
 * handler.
 */
package ly.warp.sdk.utils.managers;

class CosmoteCouponSharingStatusFailure implements Runnable {

  final int status;

  final CosmoteCouponSharingHandler parent;

  CosmoteCouponSharingStatusFailure(CosmoteCouponSharingHandler parent, int status) {
    this.parent = parent;
    this.status = status;
  }

  public void run() {
    this.parent.receiver.onFailure(this.status);
  }
}
