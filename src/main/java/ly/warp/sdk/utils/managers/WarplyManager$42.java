package ly.warp.sdk.utils.managers;

import java.util.ArrayList;

import ly.warp.sdk.io.callbacks.CallbackReceiver;
import ly.warp.sdk.io.models.Campaign;

/**
 * Hands the loaded campaigns on to the caller's receiver once WarplyManagerClosure42x1 has
 * enqueued the campaigns event.
 */
class WarplyManager$42 implements CallbackReceiver<ArrayList<Campaign>> {

    final CallbackReceiver<ArrayList<Campaign>> receiver;

    WarplyManager$42(CallbackReceiver<ArrayList<Campaign>> receiver) {
        this.receiver = receiver;
    }

    @Override
    public void onSuccess(ArrayList<Campaign> campaigns) {
        new WarplyManagerClosure42x1(this).onSuccess(campaigns);
        receiver.onSuccess(campaigns);
    }

    @Override
    public void onFailure(int errorCode) {
        receiver.onFailure(errorCode);
    }
}
