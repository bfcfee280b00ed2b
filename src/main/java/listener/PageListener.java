/*
 * Narrows the app's page listener so that each web event arrives as JSON at one method, openUrl.
 */
package listener;

/**
 * The page events of PageWebViewClient as the simple, token, flyer and web pages take them: a TAG
 * message arrives at openUrl.
 */
public interface PageListener extends app.listener.PageListener {

    void openUrl(String json);

    /**
     * onWebEvent is already defined here, so an implementer writes only openUrl; overriding
     * onWebEvent would bypass openUrl.
     */
    @Override
    default void onWebEvent(String json) {
        openUrl(json);
    }
}
