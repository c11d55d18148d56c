/*
 * Token-refresh receiver for a redemption refused with 401. Status 1 repeats redeemCoupon with the
 * handler's request and receiver. Any other status, or a failed refresh, is posted to that
 * receiver on the main looper.
 */
package ly.warp.sdk.utils.managers;

import android.os.Handler;
import android.os.Looper;

import ly.warp.sdk.io.callbacks.CallbackReceiver;

import org.json.JSONObject;

class RedeemCouponRetry implements CallbackReceiver<JSONObject> {
    final RedeemCouponHandler outer;

    RedeemCouponRetry(RedeemCouponHandler outer) {
        this.outer = outer;
    }

    @Override
    public void onSuccess(JSONObject result) {
        // A reply without status reads as 2, a failure.
        int status = result.optInt("status", 2);
        if (status == 1) {
            WarplyManager.redeemCoupon(this.outer.request, this.outer.receiver);
        } else {
            new Handler(Looper.getMainLooper()).post(() -> this.outer.receiver.onFailure(status));
        }
    }

    @Override
    public void onFailure(int errorCode) {
        new Handler(Looper.getMainLooper()).post(() -> this.outer.receiver.onFailure(errorCode));
    }
}
