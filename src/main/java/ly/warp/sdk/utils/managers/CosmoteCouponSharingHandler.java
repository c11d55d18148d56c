/*
 * Turns the JSON result of a coupon-sharing call into a success or a failure for the caller's
 * receiver. Before notifying the receiver, it posts a success or error analytics event on the
 * default EventBus. A 401 failure is not passed on at first: it starts a token refresh through
 * WarplyManager and, when the refresh reports status 1, sends the stored request again with the
 * same receiver. Other failures, and a refresh that does not succeed, reach the receiver's
 * onFailure as an int code.
 */
package ly.warp.sdk.utils.managers;

import ly.warp.sdk.io.callbacks.CallbackReceiver;
import ly.warp.sdk.io.models.LoyaltySDKDynatraceEventModel;
import ly.warp.sdk.io.request.CosmoteCouponSharingRequest;
import ly.warp.sdk.io.request.WarplyRefreshTokenRequest;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

class CosmoteCouponSharingHandler implements CallbackReceiver<JSONObject> {

    final CallbackReceiver receiver;

    final CosmoteCouponSharingRequest request;

    CosmoteCouponSharingHandler(CallbackReceiver receiver, CosmoteCouponSharingRequest request) {
        this.receiver = receiver;
        this.request = request;
    }

    @Override public void onSuccess(JSONObject result) {

        // A missing or non-numeric status reads as 2, so a result like {} goes to onFailure(2).
        int status = result.optInt("status", 2);

        // Statuses 1, 3 and 4 all count as success, and the whole JSON object is passed on. Any
        // other value, such as 2 or 5, becomes the failure code.
        if (status == 1
                || status == 3
                || status == 4) {

            LoyaltySDKDynatraceEventModel dynatraceEvent = new LoyaltySDKDynatraceEventModel();
            dynatraceEvent.setEventName("custom_success_coupon_sharing_loyalty");
            EventBus.getDefault().post(new WarplyEventBusManager(dynatraceEvent));

            receiver.onSuccess(result);
        } else {
            LoyaltySDKDynatraceEventModel dynatraceEvent = new LoyaltySDKDynatraceEventModel();
            dynatraceEvent.setEventName("custom_error_coupon_sharing_loyalty");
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
                                WarplyManager.cosmoteCouponSharing(request, receiver);
                            } else {
                                // A refresh that answers with any status other than 1 reports that
                                // status. Neither refresh outcome posts an analytics event.
                                receiver.onFailure(status2);
                            }
                        }

                        @Override public void onFailure(int errorCode) {
                            receiver.onFailure(errorCode);
                        }
                    });
        } else {
            LoyaltySDKDynatraceEventModel dynatraceEvent = new LoyaltySDKDynatraceEventModel();
            dynatraceEvent.setEventName("custom_error_coupon_sharing_loyalty");
            EventBus.getDefault().post(new WarplyEventBusManager(dynatraceEvent));

            receiver.onFailure(errorCode);
        }
    }
}
