/*
 * Handles a token-refresh response for a coupon-sharing handler and reads the request and receiver
 * from that parent. Status 1 sends the parent's request again through WarplyManager. Any other
 * status, and any refresh error code, is posted to the main looper, so the receiver's onFailure
 * runs on the main thread.
 */
package ly.warp.sdk.utils.managers;

import android.os.Handler;
import android.os.Looper;

import ly.warp.sdk.io.callbacks.CallbackReceiver;

import org.json.JSONObject;

class CosmoteCouponSharingRetry implements CallbackReceiver<JSONObject> {
  final CosmoteCouponSharingHandler parent;

  CosmoteCouponSharingRetry(CosmoteCouponSharingHandler parent)
  {
    this.parent = parent;
  }

  public void onSuccess(JSONObject result)
  {
    int status = result.optInt("status", 2);

    if (status == 1) {
      WarplyManager.cosmoteCouponSharing(parent.request, parent.receiver);
    } else {
      new Handler(Looper.getMainLooper()).post(new Runnable()
      {
        public void run()
        {
          parent.receiver.onFailure(status);
        }
      });
    }
  }

  public void onFailure(final int errorCode)
  {
    new Handler(Looper.getMainLooper()).post(new Runnable()
    {
      public void run()
      {
        parent.receiver.onFailure(errorCode);
      }
    });
  }
}
