/*
 * Exposes native actions to page JavaScript through @JavascriptInterface methods. Each method
 * passes its arguments unchanged to a JsActions implementation supplied at construction. WebView
 * runs these calls on a background thread, not the UI thread, so any UI work in JsActions must be
 * posted to the main thread.
 */
package app.webview;

import android.webkit.JavascriptInterface;

public class WebJsBridge {
    /**
     * Set once in the constructor and never null-checked. A null value would throw on the first
     * call from JavaScript.
     */
    private JsActions actions;

    public WebJsBridge(JsActions actions) {
        this.actions = actions;
    }

    @JavascriptInterface
    public void openView(String url) {
        actions.openView(url);
    }

    /**
     * The two completedLogin overloads are told apart by argument count, six or seven, and map to
     * separately named JsActions methods.
     */
    @JavascriptInterface
    public void completedLogin(String status, String tlsc, String loginTime, String tpoint, String errorCode, String tcardFlg) {
        actions.completedLoginBasic(status, tlsc, loginTime, tpoint, errorCode, tcardFlg);
    }

    /**
     * Same as the six-argument form, but also passes tloginId.
     */
    @JavascriptInterface
    public void completedLogin(String status, String tlsc, String loginTime, String tpoint, String errorCode, String tcardFlg, String tloginId) {
        actions.completedLoginFull(status, tlsc, loginTime, tpoint, errorCode, tcardFlg, tloginId);
    }

 @JavascriptInterface
public void closeTstamp() {
    actions.closeTstamp();
}

@JavascriptInterface
public void onTouchMobileTCard() {
    actions.onTouchMobileTCard();
}

@JavascriptInterface
public void openSetting() {
    actions.openSetting();
}

@JavascriptInterface
public void openReceipt() {
    actions.openReceipt();
}

@JavascriptInterface
public void openFlyer() {
    actions.openFlyer();
}

@JavascriptInterface
public void getToken() {
    // Returns nothing to JavaScript, so any token has to reach the page by some other route taken
    // by the JsActions implementation.
    actions.getToken();
}

@JavascriptInterface
public void openVersion() {
    actions.openVersion();
}

@JavascriptInterface
public void openRewardModal(String modalTitle, String modalMsg) {
    actions.openRewardModal(modalTitle, modalMsg);
}

@JavascriptInterface
public void openAgreement() {
    actions.openAgreement();
}

/**
 * Passes the page-supplied event title and card number through as they are.
 */
@JavascriptInterface
public void logEvent(String eventTitle, String tcardNo) {
    actions.logEvent(eventTitle, tcardNo);
}

@JavascriptInterface
public void logout() {
    actions.logout();
}

@JavascriptInterface
public void openTimeoutError() {
    actions.openTimeoutError();
}

    /**
     * JS call Object
     */
    public interface JsActions {
        /**
         * The JsActions methods mirror the bridge one-to-one. The only difference is that the
         * overloaded completedLogin is split into two distinct names.
         */
        void openView(String url);
        void completedLoginBasic(String status, String tlsc, String loginTime, String tpoint, String errorCode, String tcardFlg);
        void completedLoginFull(String status, String tlsc, String loginTime, String tpoint, String errorCode, String tcardFlg, String tloginId);
        void closeTstamp();
        void onTouchMobileTCard();
        void openSetting();
        void openReceipt();
        void openFlyer();
        void getToken();
        void openVersion();
        void openRewardModal(String modalTitle, String modalMsg);
        void openAgreement();
        void logEvent(String eventTitle, String tcardNo);
        void logout();
        void openTimeoutError();
    }
}
