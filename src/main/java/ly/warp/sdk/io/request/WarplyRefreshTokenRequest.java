package ly.warp.sdk.io.request;

import ly.warp.sdk.Warply;
import ly.warp.sdk.db.WarplyDBHelper;

import org.json.JSONException;
import org.json.JSONObject;

/** Asks for a new token pair in exchange for the stored refresh token. */
public class WarplyRefreshTokenRequest {

    private final String refreshToken;

    public WarplyRefreshTokenRequest() {
        // Warply.init must have run, or the null context throws here. The token is read once, so a
        // newer saved token is missed.
        refreshToken = WarplyDBHelper.getInstance(Warply.getWarplyContext()).getRefreshToken();
    }

    public JSONObject toJson() throws JSONException {
        return new JSONObject().put("refresh_token", refreshToken);
    }
}
