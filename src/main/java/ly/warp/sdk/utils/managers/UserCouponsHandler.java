/*
 * Enriches the user's coupons with details from their couponsets, stores the result in
 * WarplyManagerHelper and announces it on the EventBus. It then adds the status-1 coupons to the
 * UserCouponsCall's active list, reached through UnifiedCouponsHandler's parent, sorts that list
 * by expiration date and hands it to the receiver on the main looper. A 401 refreshes the token
 * and repeats getUserCoupons on success. Other failures reach the receiver directly.
 */
package ly.warp.sdk.utils.managers;

import android.os.Handler;
import android.os.Looper;

import java.util.Collections;

import ly.warp.sdk.io.callbacks.CallbackReceiver;
import ly.warp.sdk.io.models.Coupon;
import ly.warp.sdk.io.models.CouponList;
import ly.warp.sdk.io.models.CouponsAddedEventModel;
import ly.warp.sdk.io.models.Couponset;
import ly.warp.sdk.io.models.CouponsetsList;
import ly.warp.sdk.io.request.WarplyRefreshTokenRequest;
import ly.warp.sdk.utils.WarplyManagerHelper;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

class UserCouponsHandler implements CallbackReceiver<CouponList> {

  final CouponsetsList couponsets;

  final UnifiedCouponsHandler parent;

  UserCouponsHandler(UnifiedCouponsHandler parent, CouponsetsList couponsets) {
    this.parent = parent;
    this.couponsets = couponsets;
  }

  public void onSuccess(CouponList response) {

    CouponList mCouponList = new CouponList();

    // Enrich each coupon with the details of its couponset
    for (Coupon coupon : response) {
      // A coupon with no matching couponset is dropped. One whose uuid matches several couponsets
      // is enriched by each and added once per match.
      for (Couponset couponset : this.couponsets) {
        if (coupon.getCouponsetUuid().equals(couponset.getUuid())) {
          coupon.setDescription(couponset.getShortDescription());
          coupon.setImage(couponset.getImgPreview());
          coupon.setName(couponset.getName());
          coupon.setMerchantUuid(couponset.getMerchantUuid());
          coupon.setInnerText(couponset.getInnerText());
          coupon.setDiscount_type(couponset.getDiscount_type());
          coupon.setFinal_price(couponset.getFinal_price());
          mCouponList.add(coupon);
        }
      }
    }

    WarplyManagerHelper.setCouponList(mCouponList);
    EventBus.getDefault().post(new WarplyEventBusManager(new CouponsAddedEventModel()));
    // The call's active list is appended to without being cleared first.
    for (Coupon coupon : mCouponList) {
      if (coupon.getStatus() == 1) {
        this.parent.parent.activeCouponList.add(coupon);
      }
    }
    // Earliest expiration first; an earlier date compares lower and sorts ahead of a later one.
    Collections.sort(this.parent.parent.activeCouponList, (coupon1, coupon2) -> coupon1.getExpirationDate().compareTo(coupon2.getExpirationDate()));

    new Handler(Looper.getMainLooper()).post(new Runnable() {
      public void run() {
        parent.parent.receiver.onSuccess(parent.parent.activeCouponList);
      }
    });
  }

  public void onFailure(int errorCode) {
    if (errorCode == 401) {
      WarplyManager.refreshToken(new WarplyRefreshTokenRequest(), new CallbackReceiver<JSONObject>() {
            public void onSuccess(JSONObject result) {
              // A reply without status reads as 2, so the refresh counts as failed.
              int status2 = result.optInt("status", 2);
              if (status2 == 1) {
                // The retry passes the original request and receiver, so its outcome goes straight
                // to the caller and not through this handler.
                WarplyManager.getUserCoupons(parent.parent.request, parent.parent.receiver);
                return;
              }
              parent.parent.receiver.onFailure(status2);
            }
            public void onFailure(int errorCode) {
              parent.parent.receiver.onFailure(errorCode);
            }
          });
      return;
    }
    this.parent.parent.receiver.onFailure(errorCode);
  }
}
