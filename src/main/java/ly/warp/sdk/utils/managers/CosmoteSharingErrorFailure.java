/*
 * Keeps a receiver and an error code directly, without a parent handler, and passes the code to
 * the receiver's onFailure when run.
 */
package ly.warp.sdk.utils.managers;

import ly.warp.sdk.io.callbacks.CallbackReceiver;

class CosmoteSharingErrorFailure implements Runnable {
    final CallbackReceiver receiver;
    final int errorCode;

    CosmoteSharingErrorFailure(CallbackReceiver receiver, int errorCode) {
        this.receiver = receiver;
        this.errorCode = errorCode;
    }

    @Override
    public void run() {
        this.receiver.onFailure(this.errorCode);
    }
}
