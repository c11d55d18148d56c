/*
 * Handles the couponsets response, the first of two chained requests. A successful, parsable reply
 * is stored through WarplyManagerHelper, and then the unified coupons request starts with the same
 * service. Failures post a couponsets error analytics event on the default EventBus and call the
 * receiver's onFailure. The code is the HTTP code for a non-200 or bodiless reply and 2 otherwise.
 */
package ly.warp.sdk.utils.managers;

import androidx.annotation.NonNull;

import ly.warp.sdk.io.callbacks.CallbackReceiver;
import ly.warp.sdk.io.models.Couponset;
import ly.warp.sdk.io.models.CouponsetsList;
import ly.warp.sdk.io.models.LoyaltySDKDynatraceEventModel;
import ly.warp.sdk.io.volley.ApiService;
import ly.warp.sdk.utils.WarplyManagerHelper;

import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class CouponsetsHandler implements Callback<ResponseBody> {

    final ApiService service;
    final CallbackReceiver receiver;

    CouponsetsHandler(ApiService service, CallbackReceiver receiver) {
        this.service = service;
        this.receiver = receiver;
    }

    @Override
    public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> responseCouponsets) {

        // A 200 reply with a null body also takes the else branch and reports 200 as the failure
        // code.
        if (responseCouponsets.code() == 200 && responseCouponsets.body() != null) {

            JSONObject jobjCouponsetsResponse = null;

            try {
                // The body can be read only once. A parse error leaves the object null, which the
                // check below treats like a failed status.
                jobjCouponsetsResponse = new JSONObject(responseCouponsets.body().string());
            } catch (Exception e) {
                e.printStackTrace();
            }


            // Status is compared as a string, so both {"status":1} and {"status":"1"} pass.
            // {"status":0}, or no status at all, goes to the failure branch.
            if (jobjCouponsetsResponse != null && jobjCouponsetsResponse.has("status")
                    && jobjCouponsetsResponse.optString("status", "2").equals("1")) {

                LoyaltySDKDynatraceEventModel dynatraceEvent = new LoyaltySDKDynatraceEventModel();

                dynatraceEvent.setEventName("custom_success_couponsets_sm_loyalty");
                EventBus.getDefault().post(new WarplyEventBusManager(dynatraceEvent));

                JSONArray jCouponsetsBody = null;

                try {
                    jCouponsetsBody = jobjCouponsetsResponse.optJSONArray("result");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (jCouponsetsBody != null) {

                    CouponsetsList mCouponsetList = new CouponsetsList();

                    for (int i = 0; i < jCouponsetsBody.length(); i++) {
                        // Elements keep the response order. A non-object element makes
                        // optJSONObject return null, which is handed to the Couponset constructor
                        // as it is.
                        Couponset tempCouponset = new Couponset(jCouponsetsBody.optJSONObject(i));
                        mCouponsetList.add(tempCouponset);

                    }

                    WarplyManagerHelper.setCouponsetsDeals(mCouponsetList);

                    // The receiver is not called here. It is wrapped in a UserCouponsCall, with
                    // null as the second argument, inside the UnifiedCouponsHandler given to the
                    // next request.
                    WarplyManager.getUnifiedCouponsRetro(service, new UnifiedCouponsHandler(new UserCouponsCall(receiver, null)));
                }

            } else {
                LoyaltySDKDynatraceEventModel dynatraceEvent = new LoyaltySDKDynatraceEventModel();

                dynatraceEvent.setEventName("custom_error_couponsets_sm_loyalty");
                EventBus.getDefault().post(new WarplyEventBusManager(dynatraceEvent));
                receiver.onFailure(2);
            }
        } else {
            LoyaltySDKDynatraceEventModel dynatraceEvent = new LoyaltySDKDynatraceEventModel();

            dynatraceEvent.setEventName("custom_error_couponsets_sm_loyalty");
            EventBus.getDefault().post(new WarplyEventBusManager(dynatraceEvent));
            receiver.onFailure(responseCouponsets.code());
        }
    }

    @Override
    public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
        LoyaltySDKDynatraceEventModel dynatraceEvent = new LoyaltySDKDynatraceEventModel();

        dynatraceEvent.setEventName("custom_error_couponsets_sm_loyalty");
        EventBus.getDefault().post(new WarplyEventBusManager(dynatraceEvent));
        // A transport failure, where no HTTP response arrived, reports the fixed code 2.
        receiver.onFailure(2);
    }
}
