package ly.warp.sdk.utils.managers;

import ly.warp.sdk.io.callbacks.CallbackReceiver;

/**
 * Runnable that passes the status given at construction to the receiver's onFailure.
 */
class WarplyManagerClosure13x6 implements Runnable {
    final CallbackReceiver receiver;
    final int status;

    WarplyManagerClosure13x6(CallbackReceiver receiver, int i) {
        this.receiver = receiver;
        this.status = i;
    }

    @Override
    public void run() {
        this.receiver.onFailure(this.status);
    }
}
