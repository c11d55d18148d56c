package ly.warp.sdk.utils;

import android.content.Context;

/**
 * Handles URLs the web view would otherwise load itself. The host names its implementation in
 * the {@link WarplyProperty#WEB_ACTION_HANDLER} setting (a public class with a no-argument
 * constructor), or a screen sets one on the view.
 */
public interface WarplyUrlHandler {

    /**
     * Returning true means the URL is the handler's to act on, not the web view's.
     */
    boolean canHandleUrl(String url);

    void handleUrl(Context context, String url);
}
