package ly.warp.sdk.utils.managers;

import ly.warp.sdk.io.models.PacingDetails;

/**
 * Delivers the fetched pacing details to the outer receiver, on whichever thread runs this.
 */
class WarplyManager$34$1$1 implements Runnable {

    final PacingDetails result;

    final WarplyManager$34$1 parent;

    WarplyManager$34$1$1(WarplyManager$34$1 parent, PacingDetails details) {
        this.parent = parent;
        this.result = details;
    }

    public void run() {
        this.parent.parent.receiver.onSuccess(this.result);
    }
}
