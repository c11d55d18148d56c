/*
 * Chains two campaign fetches for one request. When the base fetch succeeds, it posts a success
 * analytics event and asks WarplyManager for the personalized campaigns with the same request.
 * Their union, sorted by sorting, is stored as the full campaign list, and carousel campaigns are
 * stored separately. Only the filtered, de-duplicated loyalty campaigns reach the caller's
 * receiver. A failure of either fetch goes to that receiver's onFailure, with an error event
 * posted only for the base fetch.
 */
package ly.warp.sdk.utils.managers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import ly.warp.sdk.io.callbacks.CallbackReceiver;
import ly.warp.sdk.io.models.Campaign;
import ly.warp.sdk.io.models.LoyaltySDKDynatraceEventModel;
import ly.warp.sdk.io.request.WarplyGetCampaignsRequest;
import ly.warp.sdk.utils.WarpJSONParser;
import ly.warp.sdk.utils.WarplyManagerHelper;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

class CampaignsHandler implements CallbackReceiver<ArrayList<Campaign>> {
    final CallbackReceiver receiver;
    final WarplyGetCampaignsRequest request;

    CampaignsHandler(WarplyGetCampaignsRequest warplyGetCampaignsRequest, CallbackReceiver callbackReceiver) {
        this.request = warplyGetCampaignsRequest;
        this.receiver = callbackReceiver;
    }

    @Override
    public void onSuccess(ArrayList<Campaign> result) {
        LoyaltySDKDynatraceEventModel dynatraceEvent = new LoyaltySDKDynatraceEventModel();
        dynatraceEvent.setEventName("custom_success_campaigns_loyalty");
        EventBus.getDefault().post(new WarplyEventBusManager(dynatraceEvent));
        WarplyManager.getCampaignsPersonalized(this.request, new CallbackReceiver<ArrayList<Campaign>>() {
            @Override
            public void onSuccess(ArrayList<Campaign> resultPersonalized) {
                ArrayList<Campaign> newCampaignList = new ArrayList<>();
                newCampaignList.addAll(result);
                newCampaignList.addAll(resultPersonalized);
                // Collections.sort is stable, so equal sorting values keep base before
                // personalized: base [A=2, B=1] and personalized [C=1] give [B, C, A].
                Collections.sort(newCampaignList, new Comparator<Campaign>() {
                    @Override
                    public int compare(Campaign obj1, Campaign obj2) {
                        return Integer.compare(obj1.getSorting(), obj2.getSorting());
                    }
                });
                // The merged list is stored before filtering, so questionnaire campaigns stay
                // available there even though the receiver never gets them.
                WarplyManagerHelper.setCampaignList(newCampaignList);
                ArrayList<Campaign> campaignLoyaltyList = new ArrayList<>();
                ArrayList<Campaign> campaignCarouselList = new ArrayList<>();
                Iterator<Campaign> it = newCampaignList.iterator();
                while (it.hasNext()) {
                    Campaign camp = it.next();
                    JSONObject campMetadata = WarpJSONParser.getJSONFromString(camp.getExtraFields());
                    // Extra fields that are missing or not a JSON object parse to null, so they
                    // never make a campaign a carousel one.
                    if (campMetadata != null && campMetadata.has("carousel")) {
                        campaignCarouselList.add(camp);
                    }
                    if (!camp.getOfferCategory().equals("questionnaire")) {
                        try {
                            JSONObject extraFields = WarpJSONParser.getJSONFromString(camp.getExtraFields());
                            // A campaign counts as loyalty when its extra fields are an empty
                            // object or have neither ccms_offer nor type; missing or unparsable
                            // extra fields leave it out.
                            if (extraFields != null && (extraFields.length() == 0 || (!extraFields.has("ccms_offer") && !extraFields.has("type")))) {
                                campaignLoyaltyList.add(camp);
                            }
                        } catch (Exception e) {
                            campaignLoyaltyList.add(camp);
                        }
                    }
                }
                WarplyManagerHelper.setCarouselList(campaignCarouselList);
                // Remove duplicates while keeping the sort order
                Set<Campaign> set = new LinkedHashSet<>(campaignLoyaltyList);
                // Refilling the same list from the set keeps the first of each pair that
                // Campaign's equals treats as equal.
                campaignLoyaltyList.clear();
                campaignLoyaltyList.addAll(set);
                receiver.onSuccess(campaignLoyaltyList);
            }

            @Override
            public void onFailure(int errorCode) {
                // When the personalized fetch fails, nothing in WarplyManagerHelper changes and no
                // error event is posted.
                receiver.onFailure(errorCode);
            }
        });
    }

    @Override
    public void onFailure(int errorCode) {
        LoyaltySDKDynatraceEventModel dynatraceEvent = new LoyaltySDKDynatraceEventModel();
        dynatraceEvent.setEventName("custom_error_campaigns_loyalty");
        EventBus.getDefault().post(new WarplyEventBusManager(dynatraceEvent));
        this.receiver.onFailure(errorCode);
    }
}
