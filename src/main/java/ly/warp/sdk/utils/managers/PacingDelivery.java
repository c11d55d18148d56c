/*
 * Runnable that hands pacing details to the receiver of the original call, reached through
 * PacingHandler and then its PacingCall.
 */
package ly.warp.sdk.utils.managers;

import ly.warp.sdk.io.models.PacingDetails;

class PacingDelivery implements Runnable {

    final PacingDetails result;

    final PacingHandler parent;

    PacingDelivery(PacingHandler parent, PacingDetails details) {
        this.parent = parent;
        this.result = details;
    }

    public void run() {
        this.parent.parent.receiver.onSuccess(this.result);
    }
}
