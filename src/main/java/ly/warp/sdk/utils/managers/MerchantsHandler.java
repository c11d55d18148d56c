/*
 * Receives the merchant list answer. On success it stores the list in WarplyManagerHelper and then
 * posts a shops success analytics event on the EventBus. On failure it posts only a shops error
 * event.
 */
package ly.warp.sdk.utils.managers;

import ly.warp.sdk.io.callbacks.CallbackReceiver;
import ly.warp.sdk.io.models.LoyaltySDKDynatraceEventModel;
import ly.warp.sdk.io.models.MerchantList;
import ly.warp.sdk.utils.WarplyManagerHelper;

import org.greenrobot.eventbus.EventBus;

class MerchantsHandler implements CallbackReceiver<MerchantList> {

    MerchantsHandler() {
    }

    @Override
    public void onSuccess(MerchantList result) {
        WarplyManagerHelper.setMerchantList(result);
        LoyaltySDKDynatraceEventModel dynatraceEvent = new LoyaltySDKDynatraceEventModel();
        dynatraceEvent.setEventName("custom_success_shops_loyalty");
        EventBus.getDefault().post(new WarplyEventBusManager(dynatraceEvent));
    }

    @Override
    public void onFailure(int status) {
        LoyaltySDKDynatraceEventModel dynatraceEvent = new LoyaltySDKDynatraceEventModel();
        dynatraceEvent.setEventName("custom_error_shops_loyalty");
        EventBus.getDefault().post(new WarplyEventBusManager(dynatraceEvent));
    }
}
