/*
 * Receives the token refresh for an order refused with 401, taking the request and receiver from a
 * MarketCouponsHandler. A status other than 1, or a failed refresh, is posted to that receiver on
 * the main looper.
 */
package ly.warp.sdk.utils.managers;

import android.os.Handler;
import android.os.Looper;

import ly.warp.sdk.io.callbacks.CallbackReceiver;

import org.json.JSONObject;

/**
 * Handles the token refresh after an order was refused with 401; only status 1 submits it again.
 */
class SubmitOrderRetry implements CallbackReceiver<JSONObject> {

    final MarketCouponsHandler outer;

    SubmitOrderRetry(MarketCouponsHandler outer) {
        this.outer = outer;
    }

    @Override
    public void onSuccess(JSONObject response) {
        // Default 2 makes a reply without status a failure.
        int status = response.optInt("status", 2);

        if(status == 1) {

            // The original request and receiver are reused, so the repeated order reports to the
            // same caller.
            WarplyManager.submitOrder(outer.request, outer.receiver);

        } else {

            // The status is captured by the lambda and delivered on the main thread.
            new Handler(Looper.getMainLooper()).post(()->{

                outer.receiver.onFailure(status);

            });
        }
    }

    @Override
    public void onFailure(int errorCode) {
        new Handler(Looper.getMainLooper()).post(()->{

            outer.receiver.onFailure(errorCode);

        });
    }
}
