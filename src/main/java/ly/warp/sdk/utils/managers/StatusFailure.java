/*
 * Runnable that, when run, reports a stored status as a failure to a receiver it holds directly,
 * with no handler in between.
 */
package ly.warp.sdk.utils.managers;

import ly.warp.sdk.io.callbacks.CallbackReceiver;

class StatusFailure implements Runnable {
    final CallbackReceiver receiver;
    final int status;

    StatusFailure(CallbackReceiver receiver, int status) {
        this.receiver = receiver;
        this.status = status;
    }

    @Override
    public void run() {
        this.receiver.onFailure(this.status);
    }
}
