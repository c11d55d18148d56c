/*
 * Runnable that, when run, reports the stored status as a failure to the receiver of the given
 * RedeemCouponHandler.
 */
package ly.warp.sdk.utils.managers;

class RedeemCouponStatusFailure implements Runnable {
    final RedeemCouponHandler outer;
    final int status;

    RedeemCouponStatusFailure(RedeemCouponHandler outer, int status) {
        this.outer = outer;
        this.status = status;
    }

    @Override
    public void run() {
        this.outer.receiver.onFailure(this.status);
    }
}
