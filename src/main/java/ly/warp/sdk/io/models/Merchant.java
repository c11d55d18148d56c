package ly.warp.sdk.io.models;

import org.json.JSONObject;

/** A shop taking part in the loyalty program. */
public class Merchant {

    private final String uuid;
    private final String name;

    public Merchant(JSONObject json) {
        // A missing uuid or name reads "", never null.
        uuid = json.optString("uuid");
        name = json.optString("name");
    }

    public String getUuid() {
        return uuid;
    }

    public String getName() {
        return name;
    }
}
