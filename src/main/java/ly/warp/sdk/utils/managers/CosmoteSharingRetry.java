package ly.warp.sdk.utils.managers;

import android.os.Handler;
import android.os.Looper;

import ly.warp.sdk.io.callbacks.CallbackReceiver;
import ly.warp.sdk.io.request.CosmoteSharingRequest;

import org.json.JSONObject;

/**
 * Handles a token-refresh response for a sharing request and holds the request and receiver itself
 * instead of a parent handler. Status 1 resends the request through WarplyManager. Otherwise the
 * status, or the refresh error code, is delivered to onFailure on the main thread through a
 * Handler on the main looper.
 */
class CosmoteSharingRetry implements CallbackReceiver<JSONObject> {
    final CosmoteSharingRequest request;
    final CallbackReceiver receiver;

    CosmoteSharingRetry(CosmoteSharingRequest request, CallbackReceiver receiver) {
        this.request = request;
        this.receiver = receiver;
    }

    @Override
    public void onSuccess(JSONObject result) {
        int status = result.optInt("status", 2);
        if (status == 1) {
            WarplyManager.cosmoteSharing(this.request, this.receiver);
        } else {
            new Handler(Looper.getMainLooper()).post(() -> this.receiver.onFailure(status));
        }
    }

    @Override
    public void onFailure(int errorCode) {
        new Handler(Looper.getMainLooper()).post(() -> this.receiver.onFailure(errorCode));
    }
}
