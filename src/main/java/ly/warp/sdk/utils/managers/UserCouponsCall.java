package ly.warp.sdk.utils.managers;

import ly.warp.sdk.io.callbacks.CallbackReceiver;
import ly.warp.sdk.io.models.CouponList;
import ly.warp.sdk.io.request.WarplyUserCouponsRequest;

/**
 * A getUserCoupons call: the caller's receiver and request, and the active coupons that
 * UserCouponsHandler collects for the receiver.
 */
class UserCouponsCall {

    final CallbackReceiver receiver;

    final WarplyUserCouponsRequest request;

    /**
     * Not cleared between successes, so a second onSuccess on the same call adds to what the first
     * one added.
     */
    final CouponList activeCouponList = new CouponList();

    UserCouponsCall(CallbackReceiver receiver, WarplyUserCouponsRequest request) {
        this.receiver = receiver;
        this.request = request;
    }
}
