package ly.warp.sdk.io.callbacks;

/**
 * Receives the outcome of an SDK call: the result, or a failure code (an HTTP code or the
 * server's status).
 */
public interface CallbackReceiver<T> {

    /**
     * T is fixed per call, for example JSONArray for the telematics history.
     */
    void onSuccess(T result);

    void onFailure(int errorCode);
}
