/*
 * Holds an error code for later delivery: when run, it passes that code to the onFailure of the
 * receiver kept by the given coupon-sharing handler.
 */
package ly.warp.sdk.utils.managers;

class CosmoteCouponSharingErrorFailure implements Runnable {

  final int errorCode;

  final CosmoteCouponSharingHandler parent;

  CosmoteCouponSharingErrorFailure(CosmoteCouponSharingHandler parent, int errorCode) {
    this.parent = parent;
    this.errorCode = errorCode;
  }

  public void run() {
    this.parent.receiver.onFailure(this.errorCode);
  }
}
