package ly.warp.sdk.utils.managers;

/**
 * Delivers an error code to the outer receiver when run.
 */
class WarplyManagerClosure38x4 implements Runnable {

    final int errorCode;
    final WarplyManagerClosure38 outer;

    WarplyManagerClosure38x4(WarplyManagerClosure38 outer, int errorCode) {
        this.outer = outer;
        this.errorCode = errorCode;
    }

    public void run() {
        this.outer.receiver.onFailure(this.errorCode);
    }
}
