/*
 * Keeps a receiver and a status directly and, when run, reports that status to the receiver's
 * onFailure.
 */
package ly.warp.sdk.utils.managers;

import ly.warp.sdk.io.callbacks.CallbackReceiver;

class CosmoteSharingStatusFailure implements Runnable {
    final CallbackReceiver receiver;
    final int status;

    CosmoteSharingStatusFailure(CallbackReceiver receiver, int status) {
        this.receiver = receiver;
        this.status = status;
    }

    @Override
    public void run() {
        this.receiver.onFailure(this.status);
    }
}
