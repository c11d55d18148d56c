package ly.warp.sdk.utils.managers;

import java.util.ArrayList;

import ly.warp.sdk.io.callbacks.CallbackReceiver;
import ly.warp.sdk.io.models.Campaign;

/**
 * Hands the loaded campaigns on to the caller's receiver once CampaignEventEnqueuer has
 * enqueued the campaigns event.
 */
class CampaignsLoadedHandler implements CallbackReceiver<ArrayList<Campaign>> {

    final CallbackReceiver<ArrayList<Campaign>> receiver;

    CampaignsLoadedHandler(CallbackReceiver<ArrayList<Campaign>> receiver) {
        this.receiver = receiver;
    }

    @Override
    public void onSuccess(ArrayList<Campaign> campaigns) {
        // The worker posts its event later, so the receiver may see the campaigns before the event
        // is posted.
        new CampaignEventEnqueuer(this).onSuccess(campaigns);
        receiver.onSuccess(campaigns);
    }

    @Override
    public void onFailure(int errorCode) {
        // A failure enqueues nothing, so no campaigns event follows.
        receiver.onFailure(errorCode);
    }
}
