/*
 * Runnable that, when run, reports the stored error code as a failure to the receiver of the given
 * RedeemCouponHandler.
 */
package ly.warp.sdk.utils.managers;

class RedeemCouponErrorFailure implements Runnable {
    final RedeemCouponHandler outer;
    final int errorCode;

    RedeemCouponErrorFailure(RedeemCouponHandler outer, int errorCode) {
        this.outer = outer;
        this.errorCode = errorCode;
    }

    @Override
    public void run() {
        this.outer.receiver.onFailure(this.errorCode);
    }
}
