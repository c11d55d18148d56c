package ly.warp.sdk.utils.managers;

import android.os.Handler;
import android.os.Looper;

import ly.warp.sdk.io.callbacks.CallbackReceiver;
import ly.warp.sdk.io.models.PacingDetails;
import ly.warp.sdk.io.request.WarplyRefreshTokenRequest;

/**
 * Handles the pacing details answer: delivers them on the main looper; a 401 refreshes the token
 * and repeats the call; any other failure goes to the receiver.
 */
class PacingHandler implements CallbackReceiver<PacingDetails> {

    final PacingCall parent;

    PacingHandler(PacingCall parent) {
        this.parent = parent;
    }

    public void onSuccess(PacingDetails details) {
        // Only success is moved to the main looper. Failures below reach the receiver on the
        // calling thread.
        new Handler(Looper.getMainLooper()).post(new PacingDelivery(this, details));
    }

    public void onFailure(int errorCode) {
        if (errorCode == 401) {
            // Whether the same request is sent again is decided by PacingRetry from the refresh
            // result.
            WarplyManager.refreshToken(new WarplyRefreshTokenRequest(), new PacingRetry(this));
        } else {
            parent.receiver.onFailure(errorCode);
        }
    }
}
