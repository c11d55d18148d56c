/*
 * Retrofit callback for the unified coupons request of a UserCouponsCall. A 200 reply whose JSON
 * status is 1 posts a success analytics event and then parses result.coupons on a single-thread
 * executor. It stores all coupons and the active ones in WarplyManagerHelper and passes the active
 * list to the call's receiver on the main looper. A 200 without status 1 reports failure 2,
 * another HTTP code reports that code, and a network failure reports 2. Each failure posts an
 * error analytics event first.
 */
package ly.warp.sdk.utils.managers;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ly.warp.sdk.io.models.LoyaltySDKDynatraceEventModel;
import ly.warp.sdk.io.models.UnifiedCoupon;
import ly.warp.sdk.utils.WarplyManagerHelper;

import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class UnifiedCouponsHandler implements Callback<ResponseBody> {

  final UserCouponsCall parent;

  UnifiedCouponsHandler(UserCouponsCall parent) {
    this.parent = parent;
  }

  public void onResponse(@NonNull Call<ResponseBody> call,
      @NonNull Response<ResponseBody> responseCoupons) {
    // A 200 with a null body falls to the else branch and reports 200 as the failure code.
    if (responseCoupons.code() == 200 && responseCoupons.body() != null) {

      JSONObject jobjCouponsResponse = null;
      try {
        // A read or parse error leaves the object null, which then fails the status check below
        // and reports 2.
        jobjCouponsResponse = new JSONObject(responseCoupons.body()
            .string());
      } catch (Exception e) {
        e.printStackTrace();
      }

      if (jobjCouponsResponse != null
          && jobjCouponsResponse.has("status") && jobjCouponsResponse.optInt("status", 2) == 1) {

        ArrayList<UnifiedCoupon> couponList = new ArrayList<>();
        ArrayList<UnifiedCoupon> allCouponList = new ArrayList<>();

        LoyaltySDKDynatraceEventModel dynatraceEvent = new LoyaltySDKDynatraceEventModel();
        dynatraceEvent.setEventName("custom_success_unified_coupons_loyalty");
        EventBus.getDefault().post(new WarplyEventBusManager(dynatraceEvent));

        // Parse the coupons off the main thread, then report back on the main thread
        JSONObject finalJobjCouponsResponse = jobjCouponsResponse;
        // A new single-thread pool is made for each response, and the task shuts it down itself
        // when done.
        ExecutorService executor = Executors.newFixedThreadPool(1);
        executor.submit(() -> {
          JSONObject jCouponsBody = null;
          JSONArray jCouponsInnerBody;
          try {
            jCouponsBody = finalJobjCouponsResponse.optJSONObject("result");
            // A missing or empty result or coupons array leaves both lists empty and the helper
            // lists untouched, yet the receiver still gets an empty list as success.
            if (jCouponsBody != null && jCouponsBody.length() > 0) {
              jCouponsInnerBody = jCouponsBody.optJSONArray("coupons");
              if (jCouponsInnerBody != null && jCouponsInnerBody.length() > 0) {
                UnifiedCoupon tempUni;
                for (int i = 0; i < jCouponsInnerBody.length(); i++) {
                  tempUni = new UnifiedCoupon(jCouponsInnerBody.optJSONObject(i));
                  allCouponList.add(tempUni);
                  // Only a trimmed status equal to active is kept, e.g. " active " counts but
                  // "Active" does not.
                  if ((tempUni.getStatus()
                      .trim()
                      .equals("active"))) {
                    couponList.add(tempUni);
                  }
                }
                WarplyManagerHelper.setMarketCoupons(allCouponList);
                WarplyManagerHelper.setMarketCouponsList(couponList);
              }
            }
          } catch (Exception e) {
            // After an error mid-loop the helper setters are skipped, but the coupons read so far
            // are still delivered below.
            e.printStackTrace();
          }
          // Success is posted even when parsing threw, carrying whatever active coupons were
          // collected.
          new Handler(Looper.getMainLooper()).post(() -> parent.receiver.onSuccess(couponList));
          executor.shutdownNow();
        });
      } else {
        LoyaltySDKDynatraceEventModel dynatraceEvent = new LoyaltySDKDynatraceEventModel();
        dynatraceEvent.setEventName("custom_error_unified_coupons_loyalty");
        EventBus.getDefault().post(new WarplyEventBusManager(dynatraceEvent));

        // A missing status, or one other than 1, maps to code 2 rather than the HTTP code.
        this.parent.receiver.onFailure(2);
      }
    } else {
      LoyaltySDKDynatraceEventModel dynatraceEvent = new LoyaltySDKDynatraceEventModel();
      dynatraceEvent.setEventName("custom_error_unified_coupons_loyalty");
      EventBus.getDefault().post(new WarplyEventBusManager(dynatraceEvent));

      this.parent.receiver.onFailure(responseCoupons.code());
    }
  }

  public void onFailure(@NonNull Call<ResponseBody> call,
      @NonNull Throwable t) {
    LoyaltySDKDynatraceEventModel dynatraceEvent = new LoyaltySDKDynatraceEventModel();
    dynatraceEvent.setEventName("custom_error_unified_coupons_loyalty");
    EventBus.getDefault().post(new WarplyEventBusManager(dynatraceEvent));

    this.parent.receiver.onFailure(2);
  }
}
