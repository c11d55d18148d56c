package ly.warp.sdk.utils.managers;

/**
 * Runnable that reports a failure with the given status to the outer closure's receiver.
 */
class RedeemCouponStatusFailure implements Runnable {
    final RedeemCouponHandler outer;
    final int status;

    RedeemCouponStatusFailure(RedeemCouponHandler outer, int i) {
        this.outer = outer;
        this.status = i;
    }

    @Override
    public void run() {
        this.outer.receiver.onFailure(this.status);
    }
}
