package ly.warp.sdk.io.request;

import org.json.JSONException;
import org.json.JSONObject;

/** Asks for the campaigns in a language ("el" unless set). */
public class WarplyGetCampaignsRequest {

    private String language = "el";

    public WarplyGetCampaignsRequest setLanguage(String language) {
        // Returns this so calls chain. A null language drops the key from the body.
        this.language = language;
        return this;
    }

    public JSONObject toJson() throws JSONException {
        return new JSONObject().put("language", language);
    }
}
