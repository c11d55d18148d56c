/*
 * Handles the answer to a coupon redemption. A reply with status 1 posts a success analytics event
 * and passes the JSON to the receiver. Any other status posts an error event and reports that
 * status. A 401 refreshes the token and, if the refresh reports status 1, repeats redeemCoupon
 * with the same request and receiver. Other failures post the error event and then reach the
 * receiver. Callbacks run on the calling thread and are not posted to the main looper.
 */
package ly.warp.sdk.utils.managers;

import ly.warp.sdk.io.callbacks.CallbackReceiver;
import ly.warp.sdk.io.models.LoyaltySDKDynatraceEventModel;
import ly.warp.sdk.io.request.WarplyRedeemCouponRequest;
import ly.warp.sdk.io.request.WarplyRefreshTokenRequest;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

class RedeemCouponHandler implements CallbackReceiver<JSONObject> {
    final CallbackReceiver receiver;
    final WarplyRedeemCouponRequest request;

    RedeemCouponHandler(CallbackReceiver callbackReceiver, WarplyRedeemCouponRequest warplyRedeemCouponRequest) {
        this.receiver = callbackReceiver;
        this.request = warplyRedeemCouponRequest;
    }

    @Override
    public void onSuccess(JSONObject result) {
        // No default is given, so a reply without status reads as 0 and is reported as failure 0.
        int status = result.optInt("status");
        if (status == 1) {
            LoyaltySDKDynatraceEventModel dynatraceEvent = new LoyaltySDKDynatraceEventModel();
            dynatraceEvent.setEventName("custom_success_retrieve_coupon_loyalty");
            EventBus.getDefault().post(new WarplyEventBusManager(dynatraceEvent));
            this.receiver.onSuccess(result);
            return;
        }
        LoyaltySDKDynatraceEventModel dynatraceEvent = new LoyaltySDKDynatraceEventModel();
        dynatraceEvent.setEventName("custom_error_retrieve_coupon_loyalty");
        EventBus.getDefault().post(new WarplyEventBusManager(dynatraceEvent));
        this.receiver.onFailure(status);
    }

    @Override
    public void onFailure(int errorCode) {
        // A 401 posts no error event; only the refresh outcome decides what the receiver gets.
        if (errorCode == 401) {
            // Token expired: refresh it and retry the redemption
            WarplyManager.refreshToken(new WarplyRefreshTokenRequest(), new CallbackReceiver<JSONObject>() {
                @Override
                public void onSuccess(JSONObject result) {
                    // Here a missing status defaults to 2, so the refresh counts as failed.
                    int status = result.optInt("status", 2);
                    if (status == 1) {
                        // The retry passes the original receiver, so its result goes straight to
                        // the caller and not through this handler.
                        WarplyManager.redeemCoupon(RedeemCouponHandler.this.request, RedeemCouponHandler.this.receiver);
                    } else {
                        RedeemCouponHandler.this.receiver.onFailure(status);
                    }
                }

                @Override
                public void onFailure(int errorCode) {
                    RedeemCouponHandler.this.receiver.onFailure(errorCode);
                }
            });
            return;
        }
        LoyaltySDKDynatraceEventModel dynatraceEvent = new LoyaltySDKDynatraceEventModel();
        dynatraceEvent.setEventName("custom_error_retrieve_coupon_loyalty");
        EventBus.getDefault().post(new WarplyEventBusManager(dynatraceEvent));
        this.receiver.onFailure(errorCode);
    }
}
