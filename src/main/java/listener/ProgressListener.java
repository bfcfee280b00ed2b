/*
 * Adapts the app's progress listener: a finished page load is forwarded to onWebViewCreated, which
 * does nothing unless an implementer overrides it.
 */
package listener;

import android.webkit.WebView;

/**
 * A page's progress as WebChromeHandler reports it: a loaded page reaches onWebViewCreated.
 */
public interface ProgressListener extends app.listener.ProgressListener {

    default void onWebViewCreated(WebView view) {
    }

    @Override
    default void onPageLoaded(WebView view) {
        onWebViewCreated(view);
    }
}
