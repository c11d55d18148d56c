package ly.warp.sdk.io.models;

import org.json.JSONObject;

/** The user's walking progress: steps and meters so far and the steps goal. */
public class PacingDetails {

    private final int steps;
    private final double meters;
    private final int goal;

    public PacingDetails(JSONObject json) {
        steps = json.optInt("steps");
        // Meters may be fractional. A missing or non-numeric value reads 0.
        meters = json.optDouble("meters", 0);
        // A missing goal reads 0, so a steps-to-goal ratio needs a guard.
        goal = json.optInt("goal");
    }

    public int getSteps() {
        return steps;
    }

    public double getMeters() {
        return meters;
    }

    public int getGoal() {
        return goal;
    }
}
