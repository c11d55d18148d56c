/*
 * Runnable that, when run, reports the stored status as a failure to the receiver held by the
 * given MarketCouponsHandler.
 */
package ly.warp.sdk.utils.managers;

class MarketCouponsStatusFailure implements Runnable {

    final int status;
    final MarketCouponsHandler outer;

    MarketCouponsStatusFailure(MarketCouponsHandler outer, int status) {
        this.outer = outer;
        this.status = status;
    }

    public void run() {
        this.outer.receiver.onFailure(this.status);
    }
}
