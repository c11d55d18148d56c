package ly.warp.sdk.utils;

import org.json.JSONException;
import org.json.JSONObject;

public class WarpJSONParser {

    /** The object the string holds, or null when it is null or not a JSON object. */
    public static JSONObject getJSONFromString(String json) {
        if (json == null) {
            return null;
        }
        try {
            // A JSON array or a bare value is not an object, so it also throws here and gives
            // null.
            return new JSONObject(json);
        } catch (JSONException e) {
            return null;
        }
    }
}
