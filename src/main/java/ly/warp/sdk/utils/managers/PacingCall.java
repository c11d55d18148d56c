package ly.warp.sdk.utils.managers;

import ly.warp.sdk.io.callbacks.CallbackReceiver;
import ly.warp.sdk.io.request.WarplyPacingRequest;

/**
 * A getPacingDetails call: the caller's receiver and request, which a retry after a token refresh
 * sends again.
 */
class PacingCall {

    final CallbackReceiver receiver;

    final WarplyPacingRequest request;

    /**
     * Both fields are final, so a retry sends exactly the request and receiver the first call
     * used.
     */
    PacingCall(CallbackReceiver receiver, WarplyPacingRequest request) {
        this.receiver = receiver;
        this.request = request;
    }
}
