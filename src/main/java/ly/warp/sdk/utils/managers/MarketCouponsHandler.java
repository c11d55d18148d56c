/*
 * Fetches and stores market coupons in two chained requests. This callback parses the couponsets
 * reply, stores it through WarplyManagerHelper, and then starts the unified coupons request
 * through WarplyManager with the same service and an inline callback. That callback parses the
 * coupons on a one-thread executor and stores both the full list and the active-only list. It then
 * enqueues a one-time EventUnifiedCouponsService job and hands the active list to the receiver's
 * onSuccess on the main thread. Failures at either step post an error analytics event named for
 * that step and report the HTTP code for non-200 replies, or 2 otherwise.
 */
package ly.warp.sdk.utils.managers;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ly.warp.sdk.Warply;
import ly.warp.sdk.io.callbacks.CallbackReceiver;
import ly.warp.sdk.io.models.Couponset;
import ly.warp.sdk.io.models.CouponsetsList;
import ly.warp.sdk.io.models.LoyaltySDKDynatraceEventModel;
import ly.warp.sdk.io.models.UnifiedCoupon;
import ly.warp.sdk.io.request.WarplySubmitOrderRequest;
import ly.warp.sdk.io.volley.ApiService;
import ly.warp.sdk.services.EventUnifiedCouponsService;
import ly.warp.sdk.utils.WarplyManagerHelper;

import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class MarketCouponsHandler implements Callback<ResponseBody> {


    /**
     * Used to issue the second request, for unified coupons.
     */
    final ApiService service;
    /**
     * On success, onSuccess receives an ArrayList of active UnifiedCoupon objects. Failures get an
     * HTTP code or 2.
     */
    final CallbackReceiver receiver;
    // order request submitted by SubmitOrderRetry
    WarplySubmitOrderRequest request;

    MarketCouponsHandler(ApiService service, CallbackReceiver receiver) {
        this.service = service;
        this.receiver = receiver;
    }


    public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> responseCouponsets) {

        // A 200 reply with no body is treated as an HTTP failure and reports 200.
        if (responseCouponsets.code() == 200 && responseCouponsets.body() != null) {

            JSONObject jobjCouponsetsResponse = null;

            try {
                // A parse error leaves the object null, which sends the flow to the status failure
                // branch below.
                jobjCouponsetsResponse = new JSONObject(responseCouponsets.body().string());
            } catch (Exception e) {
                e.printStackTrace();
            }


            // The status is compared as a string, so a numeric 1 and the string "1" both pass.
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
                        Couponset tempCouponset = new Couponset(jCouponsetsBody.optJSONObject(i));
                        mCouponsetList.add(tempCouponset);

                    }

                    // Couponsets are stored before the coupons request starts.
                    WarplyManagerHelper.setCouponsetsDeals(mCouponsetList);

                    // This is the second request, on the same service. Its callback below decides
                    // the receiver's result.
                    WarplyManager.getUnifiedCouponsRetro(service, new Callback<ResponseBody>() {
                        @Override
                        public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> responseCoupons) {

                            // As in the first step, a 200 reply without a body reports code 200.
                            if (responseCoupons.code() == 200 && responseCoupons.body() != null) {

                                JSONObject jobjCouponsResponse = null;

                                try {
                                    jobjCouponsResponse = new JSONObject(responseCoupons.body().string());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                if (jobjCouponsResponse != null && jobjCouponsResponse.has("status")) {
                                    // Here the status is read as an int. A non-numeric value falls
                                    // back to 2 and fails, while the string "1" is parsed to 1.
                                    int couponStatus = jobjCouponsResponse.optInt("status", 2);

                                    if (couponStatus == 1) {

                                        // Both lists are created here and filled on the executor
                                        // thread. The receiver only sees couponList, and
                                        // allCouponList is only stored.
                                        ArrayList<UnifiedCoupon> couponList = new ArrayList<UnifiedCoupon>();
                                        ArrayList<UnifiedCoupon> allCouponList = new ArrayList<UnifiedCoupon>();

                                        LoyaltySDKDynatraceEventModel dynatraceEvent = new LoyaltySDKDynatraceEventModel();

                                        dynatraceEvent.setEventName("custom_success_unified_coupons_loyalty");
                                        EventBus.getDefault().post(new WarplyEventBusManager(dynatraceEvent));

                                        // The lambda can only capture effectively final locals,
                                        // and jobjCouponsResponse is reassigned inside its try
                                        // block, so a final copy is needed.
                                        final JSONObject finalJobjCouponsResponse = jobjCouponsResponse;

                                        // A new one-thread pool is made for each reply so that
                                        // parsing runs off the callback thread. The task shuts the
                                        // pool down itself.
                                        ExecutorService executor = Executors.newFixedThreadPool(1);
                                        executor.submit(() -> {
                                            JSONObject jCouponsBody = null;
                                            try {
                                                jCouponsBody = finalJobjCouponsResponse.optJSONObject("result");

                                                // If result is missing or empty, nothing is stored,
                                                // and the receiver still gets onSuccess with an
                                                // empty list.
                                                if (jCouponsBody != null && jCouponsBody.length() > 0) {
                                                    JSONArray jCouponsInnerBody = jCouponsBody.optJSONArray("coupons");
                                                    // With no coupons array, the two setters below still
                                                    // run and store empty lists.
                                                    if (jCouponsInnerBody != null && jCouponsInnerBody.length() > 0) {
                                                        for (int i = 0; i < jCouponsInnerBody.length(); i++) {
                                                            UnifiedCoupon tempUni = new UnifiedCoupon(jCouponsInnerBody.optJSONObject(i));
                                                            allCouponList.add(tempUni);
                                                            // The match is exact after trimming, so " active "
                                                            // counts as active. "Active" or "expired" are stored
                                                            // only in the full list.
                                                            if (tempUni.getStatus().trim().equals("active")) {
                                                                couponList.add(tempUni);
                                                            }
                                                        }
                                                    }

                                                    WarplyManagerHelper.setMarketCoupons(allCouponList);
                                                    WarplyManagerHelper.setMarketCouponsList(couponList);

                                                }
                                            } catch (Exception e) {
                                                // An exception here skips the rest of the parsing
                                                // and the setters. The job enqueue and onSuccess
                                                // below still run with whatever couponList holds.
                                                e.printStackTrace();
                                            }

                                            // The job is enqueued each time the task runs, before
                                            // the receiver is notified, using the context held by
                                            // Warply.
                                            OneTimeWorkRequest mywork = new OneTimeWorkRequest.Builder(EventUnifiedCouponsService.class).build();
                                            WorkManager.getInstance(Warply.getWarplyContext()).enqueue(mywork);

                                            // onSuccess is posted to the main looper because this
                                            // code runs on the executor thread. The failure paths
                                            // in this file call the receiver directly on the
                                            // callback's thread.
                                            new Handler(Looper.getMainLooper()).post(() -> {

                                                receiver.onSuccess(couponList);


                                            });

                                            // This is called from inside the task, after the post
                                            // is queued, so the pool's thread ends once this task
                                            // returns.
                                            executor.shutdownNow();

                                        });
                                    } else {

                                        LoyaltySDKDynatraceEventModel dynatraceEvent = new LoyaltySDKDynatraceEventModel();

                                        dynatraceEvent.setEventName("custom_error_unified_coupons_loyalty");
                                        EventBus.getDefault().post(new WarplyEventBusManager(dynatraceEvent));
                                        // A unified coupons status other than 1, for example 0 or
                                        // the default 2, reports the fixed code 2.
                                        receiver.onFailure(2);
                                    }
                                } else {
                                    LoyaltySDKDynatraceEventModel dynatraceEvent = new LoyaltySDKDynatraceEventModel();

                                    dynatraceEvent.setEventName("custom_error_unified_coupons_loyalty");
                                    EventBus.getDefault().post(new WarplyEventBusManager(dynatraceEvent));
                                    // An unparsable body, or one without a status field, also
                                    // reports 2.
                                    receiver.onFailure(2);
                                }
                            } else {
                                LoyaltySDKDynatraceEventModel dynatraceEvent = new LoyaltySDKDynatraceEventModel();

                                dynatraceEvent.setEventName("custom_error_unified_coupons_loyalty");
                                EventBus.getDefault().post(new WarplyEventBusManager(dynatraceEvent));
                                // Non-200 coupons replies pass the HTTP code, so 500 gives
                                // onFailure(500).
                                receiver.onFailure(responseCoupons.code());
                            }
                        }

                        @Override
                        public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {

                            LoyaltySDKDynatraceEventModel dynatraceEvent = new LoyaltySDKDynatraceEventModel();

                            // Network failure of the coupons call posts the same event as its other
                            // errors.
                            dynatraceEvent.setEventName("custom_error_unified_coupons_loyalty");
                            EventBus.getDefault().post(new WarplyEventBusManager(dynatraceEvent));
                            receiver.onFailure(2);

                        }
                    });
                }

            } else {
                LoyaltySDKDynatraceEventModel dynatraceEvent = new LoyaltySDKDynatraceEventModel();

                dynatraceEvent.setEventName("custom_error_couponsets_sm_loyalty");
                EventBus.getDefault().post(new WarplyEventBusManager(dynatraceEvent));
                // A couponsets reply that parsed but lacks status "1" reports 2 with the
                // couponsets error event, not the unified coupons one.
                receiver.onFailure(2);
            }
        } else {
            LoyaltySDKDynatraceEventModel dynatraceEvent = new LoyaltySDKDynatraceEventModel();

            dynatraceEvent.setEventName("custom_error_couponsets_sm_loyalty");
            EventBus.getDefault().post(new WarplyEventBusManager(dynatraceEvent));
            // A 404 from the couponsets request reaches the receiver as onFailure(404).
            receiver.onFailure(responseCouponsets.code());
        }
    }

    public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
        LoyaltySDKDynatraceEventModel dynatraceEvent = new LoyaltySDKDynatraceEventModel();

        dynatraceEvent.setEventName("custom_error_couponsets_sm_loyalty");
        EventBus.getDefault().post(new WarplyEventBusManager(dynatraceEvent));
        // A transport failure on the first request, where no reply arrived, reports 2.
        receiver.onFailure(2);
    }
}
