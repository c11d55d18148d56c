package ly.warp.sdk.utils.managers;

/**
 * Runnable that reports a failure with the given status to the outer closure's receiver.
 */
class WarplyManagerClosure27x2 implements Runnable {
    final WarplyManagerClosure27 outer;
    final int status;

    WarplyManagerClosure27x2(WarplyManagerClosure27 outer, int i) {
        this.outer = outer;
        this.status = i;
    }

    @Override
    public void run() {
        this.outer.receiver.onFailure(this.status);
    }
}
