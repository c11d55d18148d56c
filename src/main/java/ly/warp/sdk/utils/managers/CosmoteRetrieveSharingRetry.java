/*
 * Handles a token-refresh response for a retrieve-sharing handler and reads the request and
 * receiver from that parent. Status 1 sends the parent's request again through WarplyManager. Any
 * other status, including the default 2 for a missing field, is posted to the main looper, so the
 * receiver's onFailure runs on the main thread. A refresh failure is handled the same way.
 */
package ly.warp.sdk.utils.managers;

import android.os.Handler;
import android.os.Looper;

import ly.warp.sdk.io.callbacks.CallbackReceiver;

import org.json.JSONObject;

class CosmoteRetrieveSharingRetry implements CallbackReceiver<JSONObject> {
    final CosmoteRetrieveSharingHandler parent;

    CosmoteRetrieveSharingRetry(CosmoteRetrieveSharingHandler parent)
    {
        this.parent = parent;
    }

    public void onSuccess(JSONObject jsonObject)
    {
        int status = jsonObject.optInt("status", 2);

        if (status == 1) {
            WarplyManager.cosmoteRetrieveSharing(parent.request, parent.receiver);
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
