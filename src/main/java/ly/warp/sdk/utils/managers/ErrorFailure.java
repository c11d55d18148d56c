/*
 * Holds a receiver and an error code, and when run passes that code unchanged to the receiver's
 * onFailure.
 */
package ly.warp.sdk.utils.managers;

import ly.warp.sdk.io.callbacks.CallbackReceiver;

class ErrorFailure implements Runnable {
    final CallbackReceiver receiver;
    final int errorCode;

    ErrorFailure(CallbackReceiver receiver, int errorCode) {
        this.receiver = receiver;
        this.errorCode = errorCode;
    }

    @Override
    public void run() {
        this.receiver.onFailure(this.errorCode);
    }
}
