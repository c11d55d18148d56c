package ly.warp.sdk.io.request;

import org.json.JSONException;
import org.json.JSONObject;

/** Asks for the user's walking progress over a period: "day" (unless set), "week" or "month". */
public class WarplyPacingRequest {

    private String period = "day";

    public WarplyPacingRequest setPeriod(String period) {
        // Returns this so calls chain. The value is not checked against day, week or month.
        this.period = period;
        return this;
    }

    public JSONObject toJson() throws JSONException {
        return new JSONObject().put("period", period);
    }
}
