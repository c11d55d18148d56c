package ly.warp.sdk.io.request;

import org.json.JSONException;
import org.json.JSONObject;

/** Asks for the coupons the user holds, in a language ("el" unless set). */
public class WarplyUserCouponsRequest {

    private String language = "el";

    public WarplyUserCouponsRequest setLanguage(String language) {
        this.language = language;
        return this;
    }

    public JSONObject toJson() throws JSONException {
        // Putting a null value removes the key, so a null language sends no language at all.
        return new JSONObject().put("language", language);
    }
}
