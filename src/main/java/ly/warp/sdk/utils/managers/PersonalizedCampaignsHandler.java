/*
 * Merges personalized campaigns with a previously fetched list, sorts the result by its sorting
 * value, and derives the carousel and loyalty lists from it. The merged and carousel lists are
 * stored in WarplyManagerHelper. The loyalty list is the campaignLoyaltyList passed in, cleared
 * and refilled in place, then handed to the receiver on the main looper. Failures go straight to
 * the receiver.
 */
package ly.warp.sdk.utils.managers;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import ly.warp.sdk.io.callbacks.CallbackReceiver;
import ly.warp.sdk.io.models.Campaign;
import ly.warp.sdk.utils.WarpJSONParser;
import ly.warp.sdk.utils.WarplyManagerHelper;

import org.json.JSONObject;

class PersonalizedCampaignsHandler implements CallbackReceiver<ArrayList<Campaign>> {
    final CallbackReceiver receiver;
    final ArrayList<Campaign> campaignLoyaltyList;
    /**
     * Campaigns fetched before this call; they are copied in first, so on equal sorting values the
     * stable sort keeps them ahead of personalized ones.
     */
    final ArrayList result;

    PersonalizedCampaignsHandler(CallbackReceiver receiver, ArrayList<Campaign> campaignLoyaltyList, ArrayList result) {
        this.receiver = receiver;
        this.campaignLoyaltyList = campaignLoyaltyList;
        this.result = result;
    }

    @Override
    public void onSuccess(ArrayList<Campaign> resultPersonalized) {
        ArrayList<Campaign> newCampaignList = new ArrayList<>();
        newCampaignList.addAll(this.result);
        newCampaignList.addAll(resultPersonalized);
        // Ascending sorting value, e.g. campaigns with sortings 3, 1, 2 end up as 1, 2, 3.
        Collections.sort(newCampaignList, new Comparator<Campaign>() {
            @Override
            public int compare(Campaign obj1, Campaign obj2) {
                return Integer.compare(obj1.getSorting(), obj2.getSorting());
            }
        });
        WarplyManagerHelper.setCampaignList(newCampaignList);
        // The same list object is later given to the receiver, so its old entries are dropped
        // before refilling.
        this.campaignLoyaltyList.clear();
        ArrayList<Campaign> campaignCarouselList = new ArrayList<>();
        Iterator<Campaign> it = newCampaignList.iterator();
        while (it.hasNext()) {
            Campaign camp = it.next();
            JSONObject campMetadata = WarpJSONParser.getJSONFromString(camp.getExtraFields());
            // Any campaign whose extra fields contain a carousel key joins the carousel list,
            // whatever its category.
            if (campMetadata != null && campMetadata.has("carousel")) {
                campaignCarouselList.add(camp);
            }
            if (!camp.getOfferCategory().equals("questionnaire")) {
                try {
                    JSONObject extraFields = WarpJSONParser.getJSONFromString(camp.getExtraFields());
                    // Kept when the parsed extra fields are an empty object or lack both
                    // ccms_offer and type; when they parse to null the campaign is left out.
                    if (extraFields != null && (extraFields.length() == 0 || (!extraFields.has("ccms_offer") && !extraFields.has("type")))) {
                        this.campaignLoyaltyList.add(camp);
                    }
                } catch (Exception e) {
                    // If reading the extra fields throws, the campaign is kept rather than
                    // dropped.
                    this.campaignLoyaltyList.add(camp);
                }
            }
        }
        WarplyManagerHelper.setCarouselList(campaignCarouselList);
        // Remove duplicates while keeping the sort order
        Set<Campaign> set = new LinkedHashSet<>(this.campaignLoyaltyList);
        this.campaignLoyaltyList.clear();
        this.campaignLoyaltyList.addAll(set);
        // Posted on the main looper so the receiver runs on the main thread, whatever thread
        // delivered this answer.
        new Handler(Looper.getMainLooper()).post(() -> this.receiver.onSuccess(this.campaignLoyaltyList));
    }

    @Override
    public void onFailure(int errorCode) {
        this.receiver.onFailure(errorCode);
    }
}
