/*
 * Immutable carrier that WarpViewActivity posts on the EventBus for the location-settings request,
 * with "enabled" for RESULT_OK and "disabled" for any other result code.
 */
package ly.warp.sdk.io.models;

/** The activity result of a request WarpView made. */
public class WarplyWebviewActivityCallbackEventModel {

    private final int requestId;
    private final String responseCode;

    public WarplyWebviewActivityCallbackEventModel(int requestId, String responseCode) {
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
