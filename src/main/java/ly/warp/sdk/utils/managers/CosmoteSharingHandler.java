/*
 * Turns the JSON result of a sharing call into a success or a failure for the caller's receiver,
 * posting a success or error analytics event on the default EventBus first. On a 401 failure it
 * refreshes the token through WarplyManager. If the refresh reports status 1, it sends the stored
 * request again with the same receiver. Every other outcome gives the receiver an int code.
 */
package ly.warp.sdk.utils.managers;

import ly.warp.sdk.io.callbacks.CallbackReceiver;
import ly.warp.sdk.io.models.LoyaltySDKDynatraceEventModel;
import ly.warp.sdk.io.request.CosmoteSharingRequest;
import ly.warp.sdk.io.request.WarplyRefreshTokenRequest;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

class CosmoteSharingHandler implements CallbackReceiver<JSONObject> {

  final CallbackReceiver receiver;

  final CosmoteSharingRequest request;

  CosmoteSharingHandler(CallbackReceiver receiver, CosmoteSharingRequest request) {
    this.receiver = receiver;
    this.request = request;
  }

  @Override public void onSuccess(JSONObject result) {

    int status = result.optInt("status", 2);

    // Statuses 1, 4, 5 and 7 count as success. A missing status defaults to 2, so {} gives
    // onFailure(2) and {"status":3} gives onFailure(3).
    if (status == 1
        || status == 4
        || status == 5
        || status == 7) {

      LoyaltySDKDynatraceEventModel dynatraceEvent = new LoyaltySDKDynatraceEventModel();
      dynatraceEvent.setEventName("custom_success_sharing_loyalty");
      EventBus.getDefault().post(new WarplyEventBusManager(dynatraceEvent));

      receiver.onSuccess(result);
    } else {

      LoyaltySDKDynatraceEventModel dynatraceEvent = new LoyaltySDKDynatraceEventModel();
      dynatraceEvent.setEventName("custom_error_sharing_loyalty");
      EventBus.getDefault().post(new WarplyEventBusManager(dynatraceEvent));

      receiver.onFailure(status);
    }
  }

  @Override public void onFailure(int errorCode) {
    // Unauthorized: refresh the token and retry the request once it succeeds
    if (errorCode == 401) {
      WarplyManager.refreshToken(new WarplyRefreshTokenRequest(),
          new CallbackReceiver<JSONObject>() {

            @Override public void onSuccess(JSONObject result) {
              int status2 = result.optInt("status", 2);
              if (status2 == 1) {
                WarplyManager.cosmoteSharing(request, receiver);
              } else {
                // A refresh answering with a status other than 1 reports that status. Neither
                // refresh outcome posts an analytics event.
                receiver.onFailure(status2);
              }
            }

            @Override public void onFailure(int errorCode) {
              receiver.onFailure(errorCode);
            }
          });
    } else {

      LoyaltySDKDynatraceEventModel dynatraceEvent = new LoyaltySDKDynatraceEventModel();
      dynatraceEvent.setEventName("custom_error_sharing_loyalty");
      EventBus.getDefault().post(new WarplyEventBusManager(dynatraceEvent));

      receiver.onFailure(errorCode);
    }
  }
}
