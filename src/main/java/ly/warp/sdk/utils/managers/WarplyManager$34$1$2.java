package ly.warp.sdk.utils.managers;

import ly.warp.sdk.io.callbacks.CallbackReceiver;

import org.json.JSONObject;

/**
 * Handles the token refresh. Status 1 retries getPacingDetails with the original request. Any
 * other status, or a missing one that defaults to 2, fails.
 */
class WarplyManager$34$1$2 implements CallbackReceiver<JSONObject> {

  final WarplyManager$34$1 parent;

  WarplyManager$34$1$2(WarplyManager$34$1 parent) {
    this.parent = parent;
  }

  public void onSuccess(JSONObject result) {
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
