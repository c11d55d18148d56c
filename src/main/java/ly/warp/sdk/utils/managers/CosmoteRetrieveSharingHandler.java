/*
 * Turns the JSON result of a retrieve-sharing call into a success or a failure for the caller's
 * receiver. Just before notifying the receiver, it posts a success or error analytics event on the
 * default EventBus. Only status 1 is a success. On a 401 failure it refreshes the token through
 * WarplyManager and, if the refresh returns status 1, sends the stored request again with the same
 * receiver. Other failures pass their code straight to onFailure.
 */
package ly.warp.sdk.utils.managers;

import ly.warp.sdk.io.callbacks.CallbackReceiver;
import ly.warp.sdk.io.models.LoyaltySDKDynatraceEventModel;
import ly.warp.sdk.io.request.CosmoteRetrieveSharingRequest;
import ly.warp.sdk.io.request.WarplyRefreshTokenRequest;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

class CosmoteRetrieveSharingHandler implements CallbackReceiver<JSONObject> {

    final CallbackReceiver receiver;

    final CosmoteRetrieveSharingRequest request;

    CosmoteRetrieveSharingHandler(CallbackReceiver receiver, CosmoteRetrieveSharingRequest request) {
        this.receiver = receiver;
        this.request = request;
    }

    @Override
    public void onSuccess(JSONObject result) {

        // An absent or non-numeric status defaults to 2. Any value other than 1, for example 3,
        // reaches the receiver as onFailure(3).
        int status = result.optInt("status", 2);

        if (status == 1) {

            LoyaltySDKDynatraceEventModel dynatraceEvent = new LoyaltySDKDynatraceEventModel();
            dynatraceEvent.setEventName("custom_success_retrieve_sharing_loyalty");
            EventBus.getDefault().post(new WarplyEventBusManager(dynatraceEvent));

            receiver.onSuccess(result);
        } else {

            LoyaltySDKDynatraceEventModel dynatraceEvent = new LoyaltySDKDynatraceEventModel();
            dynatraceEvent.setEventName("custom_error_retrieve_sharing_loyalty");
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

                            // The retry reuses the stored request unchanged. A refresh failure or
                            // a refresh status other than 1 is passed to the receiver without an
                            // analytics event.
                            WarplyManager.cosmoteRetrieveSharing(request, receiver);
                        } else {
                            receiver.onFailure(status2);
                        }
                    }

                    @Override public void onFailure(int errorCode) {
                        receiver.onFailure(errorCode);
                    }
                });
        } else {

            LoyaltySDKDynatraceEventModel dynatraceEvent = new LoyaltySDKDynatraceEventModel();
            dynatraceEvent.setEventName("custom_error_retrieve_sharing_loyalty");
            EventBus.getDefault().post(new WarplyEventBusManager(dynatraceEvent));

            receiver.onFailure(errorCode);
        }
    }
}
