/*
 * Holds an error code and, when run, delivers it to the onFailure of the receiver kept by the
 * given market coupons handler.
 */
package ly.warp.sdk.utils.managers;

class MarketCouponsErrorFailure implements Runnable {

    final int errorCode;
    final MarketCouponsHandler outer;

    MarketCouponsErrorFailure(MarketCouponsHandler outer, int errorCode) {
        this.outer = outer;
        this.errorCode = errorCode;
    }

    public void run() {
        this.outer.receiver.onFailure(this.errorCode);
    }
}
