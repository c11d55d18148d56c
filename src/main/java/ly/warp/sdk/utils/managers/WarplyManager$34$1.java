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
class WarplyManager$34$1 implements CallbackReceiver<PacingDetails> {

    final WarplyManager$34 parent;

    WarplyManager$34$1(WarplyManager$34 parent) {
        this.parent = parent;
    }

    public void onSuccess(PacingDetails details) {
        new Handler(Looper.getMainLooper()).post(new WarplyManager$34$1$1(this, details));
    }

    public void onFailure(int errorCode) {
        if (errorCode == 401) {
            WarplyManager.refreshToken(new WarplyRefreshTokenRequest(), new WarplyManager$34$1$2(this));
        } else {
            parent.receiver.onFailure(errorCode);
        }
    }
}
