/*
 * When run, reports the fixed failure code 2 to the stored receiver, whatever the cause.
 */
package ly.warp.sdk.utils.managers;

import ly.warp.sdk.io.callbacks.CallbackReceiver;

class DefaultFailure implements Runnable {
    final CallbackReceiver receiver;

    DefaultFailure(CallbackReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public void run() {
        this.receiver.onFailure(2);
    }
}
