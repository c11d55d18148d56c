package ly.warp.sdk.io.models;

import org.json.JSONObject;

/** A loyalty campaign. Two campaigns are equal when they have the same uuid. */
public class Campaign {

    private final String uuid;
    private final String sessionUUID;
    private final int sorting;
    private final String extraFields;
    private final String offerCategory;

    public Campaign(JSONObject json) {
        // optString gives "" for a missing uuid, so all campaigns without one compare equal.
        uuid = json.optString("uuid");
        sessionUUID = json.optString("session_uuid");
        sorting = json.optInt("sorting");
        // Kept as the raw JSON string, "" when absent.
        extraFields = json.optString("extra_fields");
        offerCategory = json.optString("offer_category");
    }

    public String getSessionUUID() {
        return sessionUUID;
    }

    public int getSorting() {
        return sorting;
    }

    /** The extra fields as a JSON string (carousel, ccms_offer, type). */
    public String getExtraFields() {
        return extraFields;
    }

    public String getOfferCategory() {
        return offerCategory;
    }

    @Override
    public boolean equals(Object o) {
        // Only uuid counts: two copies with different sorting still match, so a set keeps one of
        // them.
        return o instanceof Campaign && uuid.equals(((Campaign) o).uuid);
    }

    @Override
    public int hashCode() {
        return uuid.hashCode();
    }
}
