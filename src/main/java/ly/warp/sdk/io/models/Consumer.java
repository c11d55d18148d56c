package ly.warp.sdk.io.models;

import org.json.JSONObject;

/** The signed-in user's profile, as the server gives it. */
public class Consumer {

    private final String firstName;
    private final String lastName;
    private final String imageUrl;
    private final String profileMetadata;

    public Consumer(JSONObject json) {
        // Missing fields read as "", never null.
        firstName = json.optString("firstname");
        lastName = json.optString("lastname");
        imageUrl = json.optString("image_url");
        // Kept unparsed. An absent value is "", which a JSONObject cannot parse.
        profileMetadata = json.optString("profile_metadata");
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    /** The profile metadata as a JSON string (nonTelco, badge, steps_enabled). */
    public String getProfileMetadata() {
        return profileMetadata;
    }
}
