package ly.warp.sdk.io.request;

import org.json.JSONException;
import org.json.JSONObject;

/** Opens a gift someone shared with the user: the answer's status is the sharing's state. */
public class CosmoteSharingRequest {

    private final String sharingId;

    public CosmoteSharingRequest(String sharingId) {
        this.sharingId = sharingId;
    }

    public JSONObject toJson() throws JSONException {
        // A null sharingId leaves the key out, sending an empty object.
        return new JSONObject().put("sharing_id", sharingId);
    }
}
