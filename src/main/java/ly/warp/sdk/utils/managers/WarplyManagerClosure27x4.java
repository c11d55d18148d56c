package ly.warp.sdk.utils.managers;

/**
 * Runnable that reports a failure with the given error code to the outer closure's receiver.
 */
class WarplyManagerClosure27x4 implements Runnable {
    final WarplyManagerClosure27 outer;
    final int errorCode;

    WarplyManagerClosure27x4(WarplyManagerClosure27 outer, int i) {
        this.outer = outer;
        this.errorCode = i;
    }

    @Override
    public void run() {
        this.outer.receiver.onFailure(this.errorCode);
    }
}
