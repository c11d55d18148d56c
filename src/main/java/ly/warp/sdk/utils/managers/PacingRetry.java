/*
 * Receives the outcome of the token refresh that PacingHandler starts after a 401. A refresh
 * status of 1 repeats getPacingDetails with the original request and receiver, and anything else
 * is reported to that receiver as a failure.
 */
package ly.warp.sdk.utils.managers;

import ly.warp.sdk.io.callbacks.CallbackReceiver;

import org.json.JSONObject;

class PacingRetry implements CallbackReceiver<JSONObject> {

  final PacingHandler parent;

  PacingRetry(PacingHandler parent) {
    this.parent = parent;
  }

  public void onSuccess(JSONObject result) {
    // A reply without status reads as 2, so it counts as a failed refresh.
    int status = result.optInt("status", 2);
    if (status == 1) {
      WarplyManager.getPacingDetails(this.parent.parent.request, this.parent.parent.receiver);
    } else {
      this.parent.parent.receiver.onFailure(status);
    }
  }

  public void onFailure(int errorCode) {
    this.parent.parent.receiver.onFailure(errorCode);
  }
}
