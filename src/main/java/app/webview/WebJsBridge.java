package app.webview;

import android.webkit.JavascriptInterface;

public class WebJsBridge {
    private JsActions actions;

    /**
     * actions is never null-checked, so passing null makes every bridge call throw.
     */
    public WebJsBridge(JsActions actions) {
        this.actions = actions;
    }

    @JavascriptInterface
    public void openView(String datas) {
        actions.openView2(datas);
    }

    @JavascriptInterface
    public void completedLogin(String status, String tlsc, String loginTime, String tpoint, String errorCode, String tcardFlg) {
        actions.completedLoginBasic(status, tlsc, loginTime, tpoint, errorCode, tcardFlg);
    }

    /**
     * JS calls with seven arguments reach this overload and calls with six reach the one above;
     * both names map to different JsActions methods.
     */
    @JavascriptInterface
    public void completedLogin(String status, String tlsc, String loginTime, String tpoint, String errorCode, String tcardFlg, String tloginId) {
        actions.completedLoginFull(status, tlsc, loginTime, tpoint, errorCode, tcardFlg, tloginId);
    }

 @JavascriptInterface
public void closeTstamp() {
    actions.closeTstamp2();
}

@JavascriptInterface
public void onTouchMobileTCard() {
    actions.onTouchMobileTCard2();
}

@JavascriptInterface
public void openSetting() {
    actions.openSetting2();
}

@JavascriptInterface
public void openReceipt() {
    actions.openReceipt2();
}

@JavascriptInterface
public void openFlyer() {
    actions.openFlyer2();
}

@JavascriptInterface
public void getToken() {
    actions.getToken();
}

@JavascriptInterface
public void openVersion() {
    actions.openVersion2();
}

@JavascriptInterface
public void openRewardModal(String modalTitle, String modalMsg) {
    actions.openRewardModal2(modalTitle, modalMsg);
}

@JavascriptInterface
public void openAgreement() {
    actions.openAgreement2();
}

@JavascriptInterface
public void logEvent(String eventTitle, String tcardNo) {
    actions.logEvent2(eventTitle, tcardNo);
}

@JavascriptInterface
public void logout() {
    actions.logout2();
}

@JavascriptInterface
public void openTimeoutError() {
    actions.openTimeoutError2();
}

    /**
     * JS call Object
     */
    public interface JsActions {
        void openView2(String datas);
        void completedLoginBasic(String status, String tlsc, String loginTime, String tpoint, String errorCode, String tcardFlg);
        void completedLoginFull(String status, String tlsc, String loginTime, String tpoint, String errorCode, String tcardFlg, String tloginId);
        void closeTstamp2();
        void onTouchMobileTCard2();
        void openSetting2();
        void openReceipt2();
        void openFlyer2();
        void getToken();
        void openVersion2();
        void openRewardModal2(String modalTitle, String modalMsg);
        void openAgreement2();
        void logEvent2(String eventTitle, String tcardNo);
        void logout2();
        void openTimeoutError2();
    }
}
