package ly.warp.sdk.utils.managers;

/**
 * Delivers a failure status to the outer receiver when run, typically posted to a Handler.
 */
class WarplyManagerClosure38x2 implements Runnable {

    final int status;
    final WarplyManagerClosure38 outer;

    WarplyManagerClosure38x2(WarplyManagerClosure38 outer, int status) {
        this.outer = outer;
        this.status = status;
    }

    public void run() {
        this.outer.receiver.onFailure(this.status);
    }
}
