package ly.warp.sdk.io.request;

import org.json.JSONException;
import org.json.JSONObject;

/** Accepts (takes the gift) or declines (the gift goes back to its sender) a shared gift. */
public class CosmoteRetrieveSharingRequest {

    private final String sharingId;
    private final boolean accept;

    public CosmoteRetrieveSharingRequest(String sharingId, boolean accept) {
        this.sharingId = sharingId;
        this.accept = accept;
    }

    public JSONObject toJson() throws JSONException {
        // accept goes out as a JSON boolean, never a string. A null sharingId leaves its key out.
        return new JSONObject().put("sharing_id", sharingId).put("accept", accept);
    }
}
