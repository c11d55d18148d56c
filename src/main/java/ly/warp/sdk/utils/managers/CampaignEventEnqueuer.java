/*
 * A campaign-load receiver that, on success, enqueues one EventCampaignService work request so the
 * campaigns-added event reaches the EventBus; CampaignsLoadedHandler creates it with itself as
 * parent.
 */
package ly.warp.sdk.utils.managers;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.util.ArrayList;

import ly.warp.sdk.Warply;
import ly.warp.sdk.io.callbacks.CallbackReceiver;
import ly.warp.sdk.io.models.Campaign;
import ly.warp.sdk.services.EventCampaignService;

class CampaignEventEnqueuer implements CallbackReceiver<ArrayList<Campaign>> {

    final CampaignsLoadedHandler parent;

    CampaignEventEnqueuer(CampaignsLoadedHandler parent) {
        this.parent = parent;
    }

    @Override
    public void onSuccess(ArrayList<Campaign> campaigns) {
        OneTimeWorkRequest mywork = new OneTimeWorkRequest.Builder(EventCampaignService.class).build();
        // The campaigns themselves are not passed on, and a failure enqueues nothing.
        WorkManager.getInstance(Warply.getWarplyContext()).enqueue(mywork);
    }

    @Override
    public void onFailure(int status) {
    }
}
