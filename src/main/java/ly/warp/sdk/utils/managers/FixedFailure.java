/*
 * When run, reports the fixed failure code 2 to the stored receiver's onFailure.
 */
package ly.warp.sdk.utils.managers;

import ly.warp.sdk.io.callbacks.CallbackReceiver;

class FixedFailure implements Runnable {
    final CallbackReceiver receiver;

    FixedFailure(CallbackReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public void run() {
        this.receiver.onFailure(2);
    }
}
