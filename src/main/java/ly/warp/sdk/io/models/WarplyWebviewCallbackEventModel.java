/*
 * Immutable carrier that WarpViewActivity posts for the location-permission request: "allow" when
 * the first result is granted, "deny" otherwise, including an empty result array.
 */
package ly.warp.sdk.io.models;

/** The permission result of a request WarpView made. */
public class WarplyWebviewCallbackEventModel {

    private final int requestId;
    private final String responseCode;

    public WarplyWebviewCallbackEventModel(int requestId, String responseCode) {
        this.requestId = requestId;
        this.responseCode = responseCode;
    }

    public int getRequestId() {
        return requestId;
    }

    public String getResponseCode() {
        return responseCode;
    }
}
