/*
 * Turns WebView navigation, page completion, load failures and HTTP auth challenges into JSON
 * event strings for one optional PageListener. Each event carries an integer "TAG" and usually the
 * "URL", and the listener decides what to do with it. On API N and later, navigation goes through
 * shouldOverrideUrlLoading into doShouldOverrideUrlLoading. That helper checks, in order, for a
 * PDF, a mailto or tel link, an excluded host, and then the boot_template query parameter. It
 * returns false, letting the WebView load the page, only for a non-hierarchical URI that none of
 * the earlier checks matched. Main-frame load errors are logged to Firebase Analytics and then
 * sent as TAG 9099 with a formatted message.
 */
package app.webview;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.webkit.HttpAuthHandler;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Locale;

import jp.co.welsalor.tapps.R;
import jp.co.welsalor.tapps.common.GAManager;

import app.listener.PageListener;

import app.util.TlscUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class PageWebViewClient extends WebViewClient {

    /**
     * Receives every event this client emits. Each call is null-checked, so events are dropped
     * while no listener is set.
     */
    @Nullable
    private PageListener pageListener;

    /**
     * Set at construction, so GAManager.getInstance() must already be available when this
     * client is created.
     */
    private final Context appContext = GAManager.getInstance().getApplicationContext();

    /**
     * WebViewでロードするURLのチェック処理
     * @param view
     * @param url
     * @return boolean
     */
    private boolean doShouldOverrideUrlLoading(@NonNull WebView view, @NonNull String url) {
        // Used only by the boot_template step further down. Uri.parse does not validate, so
        // malformed URLs still reach that step.
        Uri parsedUri = Uri.parse(url);

        // PDF表示判定
        if(hasMimeType(url, "application/pdf")) {
            if(pageListener != null) {
                JSONObject jsonObject = new JSONObject();

                try {
                    jsonObject.put("TAG", 9013);
                    jsonObject.put("URL", url);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                pageListener.onWebEvent(jsonObject.toString());
            }
            // Returning true even when no listener is set means the URL is neither loaded nor
            // handled.
            return true;
        }

        // メール起動判定
        if (url.indexOf("mailto:") == 0){
            if(pageListener != null) {
                JSONObject jsonObject = new JSONObject();

                try {
                    jsonObject.put("TAG", 9014);
                    jsonObject.put("URL", url);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                pageListener.onWebEvent(jsonObject.toString());
            }

            return true;
        }
        // 電話起動判定
        if (url.indexOf("tel:") == 0){
            if(pageListener != null) {
                JSONObject jsonObject = new JSONObject();

                try {
                    jsonObject.put("TAG", 9015);
                    jsonObject.put("URL", url);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                pageListener.onWebEvent(jsonObject.toString());
            }
            return true;
        }

        // ホスト除外URL判定
        if(TlscUtil.isExcludedUrl(url, appContext)) {
            // The excluded-host check runs before the allowed-host check, so a URL that matches
            // both lists ends as TAG 9017.
            if(pageListener != null) {
                JSONObject jsonObject = new JSONObject();

                try {
                    jsonObject.put("TAG", 9017);
                    jsonObject.put("URL", url);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                pageListener.onWebEvent(jsonObject.toString());
            }

            //WebViewでロードしない
            return true;
        }

        // Opaque URIs such as "sms:123" skip this block and return false. Hierarchical ones always
        // return true from it.
        if (parsedUri.isHierarchical()) {
            // Null when the parameter is absent. Null is not "0", so an allowed URL without
            // boot_template reaches the TAG 9999 fallback.
            String bootTemplateVal = parsedUri.getQueryParameter("boot_template");

            boolean isAllowedUrl = TlscUtil.isAllowedUrl(url, appContext);

            // A boot_template of "0" is treated like a host that is not allowed: both go to the
            // else branch and TAG 9016.
            if(!"0".equals(bootTemplateVal) && isAllowedUrl){
                // The values map to tags as 1→3010, 2→3020, 3→3030, 5→3050, m2→3020 plus
                // FROM_MENU_FLG, 10→3120 and 22→3121. Matching is by exact string, so for example
                // "01" falls through to 9999.
                if ("1".equals(bootTemplateVal)) {
                    view.stopLoading();
                    if(pageListener != null) {
                        JSONObject jsonObject = new JSONObject();

                        try {
                            jsonObject.put("TAG", 3010);
                            jsonObject.put("URL", url);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        pageListener.onWebEvent(jsonObject.toString());
                    }
                    return true;
                }

                if ("2".equals(bootTemplateVal)) {
                    view.stopLoading();
                    if(pageListener != null) {
                        JSONObject jsonObject = new JSONObject();

                        try {
                            jsonObject.put("TAG", 3020);
                            jsonObject.put("URL", url);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        pageListener.onWebEvent(jsonObject.toString());
                    }
                    return true;
                }

                if ("3".equals(bootTemplateVal)) {
                    view.stopLoading();
                    if(pageListener != null) {
                        JSONObject jsonObject = new JSONObject();

                        try {
                            jsonObject.put("TAG", 3030);
                            jsonObject.put("URL", url);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        pageListener.onWebEvent(jsonObject.toString());
                    }
                    return true;
                }

                if ("5".equals(bootTemplateVal)) {
                    view.stopLoading();
                    if(pageListener != null) {
                        JSONObject jsonObject = new JSONObject();

                        try {
                            jsonObject.put("TAG", 3050);
                            jsonObject.put("URL", url);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        pageListener.onWebEvent(jsonObject.toString());
                    }
                    return true;
                }

                // Shares TAG 3020 with "2". Only the FROM_MENU_FLG key lets the listener tell the
                // two apart.
                if ("m2".equals(bootTemplateVal)) {
                    view.stopLoading();
                    if(pageListener != null) {
                        JSONObject jsonObject = new JSONObject();

                        try {
                            jsonObject.put("TAG", 3020);
                            jsonObject.put("URL", url);
                            jsonObject.put("FROM_MENU_FLG", true);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        pageListener.onWebEvent(jsonObject.toString());
                    }
                    return true;
                }

                if ("10".equals(bootTemplateVal)) {
                    view.stopLoading();
                    if(pageListener != null) {
                        JSONObject jsonObject = new JSONObject();

                        try {
                            jsonObject.put("TAG", 3120);
                            jsonObject.put("URL", url);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        pageListener.onWebEvent(jsonObject.toString());
                    }
                    return true;
                }

                if ("22".equals(bootTemplateVal)) {
                    view.stopLoading();
                    if(pageListener != null) {
                        JSONObject jsonObject = new JSONObject();

                        try {
                            jsonObject.put("TAG", 3121);
                            jsonObject.put("URL", url);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        pageListener.onWebEvent(jsonObject.toString());
                    }
                    return true;
                }

                // Fallback for allowed URLs with an unlisted or missing boot_template value.
                // Unlike the branches above, it does not call stopLoading.
                JSONObject jsonObject = new JSONObject();

                try {
                    jsonObject.put("TAG", 9999);
                    jsonObject.put("URL", url);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if(pageListener != null) {
                    pageListener.onWebEvent(jsonObject.toString());
                }
                return true;
            }else{
                // Reached for URLs that are not allowed, or whose boot_template is "0".
                view.stopLoading();
                if(pageListener != null) {
                    JSONObject jsonObject = new JSONObject();

                    try {
                        jsonObject.put("TAG", 9016);
                        jsonObject.put("URL", url);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    pageListener.onWebEvent(jsonObject.toString());
                }
                return true;
            }
        }

        return false;
    }

    /**
     * url拡張子ごとのMimeType有無
     * @param url
     * @param mimeType
     * @return boolean
     */
    private boolean hasMimeType(String url, String mimeType) {
        // Stays false when mimeType is null or the extension is unknown, because
        // getMimeTypeFromExtension then returns null.
        boolean result = false;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);

        MimeTypeMap mime = MimeTypeMap.getSingleton();
        String type = mime.getMimeTypeFromExtension(extension);

        if (mimeType != null) {
            result = mimeType.equals(type);
        }
        return result;
    }

    /**
     * Load error
     *
     * @param errorCode エラーコード
     * @param failingUrl
     */
    private void reportLoadError(@NonNull WebView webView, int errorCode, @Nullable String failingUrl) {
        webView.stopLoading();

        // WebViewClient ERROR_* codes are negative, so they are negated and zero-padded to three
        // digits, e.g. ERROR_HOST_LOOKUP (-2) becomes "E_WV002". Locale.JAPANESE fixes the digit
        // formatting regardless of device locale.
        String formattedErrorCode = "E_WV" + String.format(Locale.JAPANESE, "%1$03d", errorCode * -1);
        String errMessage = appContext.getString(R.string.dialog_error_api_msg, formattedErrorCode);

        if(pageListener != null) {
            JSONObject jsonObject = new JSONObject();

            try {
                jsonObject.put("TAG", 9099);
                // org.json removes a key that is put with a null value, so a null failingUrl
                // leaves "URL" out of the event.
                jsonObject.put("URL", failingUrl);
                jsonObject.put("MESSAGE", errMessage);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            pageListener.onWebEvent(jsonObject.toString());
        }

    }

    /* EventHandler */

    public void setPageListener(@Nullable PageListener listener) {
        // May be called at any time. Passing null stops all events, including the onPageStarted
        // and onPageFinished forwards.
        this.pageListener = listener;
    }

    @Override
    public void onFormResubmission(@NonNull WebView view, @NonNull Message dontResend, @NonNull Message resend) {
        // Always re-posts the form data without asking. The base implementation instead sends
        // dontResend.
        resend.sendToTarget();
    }

    @Override
    public void onPageFinished(@NonNull WebView view, @Nullable String url) {
        //ERROR_ページが404の場合、メッセージを表示
        if (view.getTitle() != null && (view.getTitle().contains("Not Found") || view.getTitle().contains("404") || view.getTitle().contains("403"))) {
            // The title match is a case-sensitive substring test, e.g. a title of "Error 403
            // Forbidden" matches. A matching page sends TAG 9011 with no URL, stops loading, skips
            // super, and still forwards onPageFinished.
            if(pageListener != null) {
                JSONObject jsonObject = new JSONObject();

                try {
                    jsonObject.put("TAG", 9011);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                pageListener.onWebEvent(jsonObject.toString());
            }
            view.stopLoading();

            if(pageListener != null) {
                pageListener.onPageFinished(view, url);
            }

            return;
        }

        super.onPageFinished(view, url);

        if(pageListener != null) {
            pageListener.onPageFinished(view, url);
        }
    }

    @Override
    public void onPageStarted(@NonNull WebView view, @Nullable String url, @Nullable Bitmap favicon) {
        // Only the view and URL are forwarded; the favicon is not passed on.
        super.onPageStarted(view, url, favicon);

        if(pageListener != null) {
            pageListener.onPageStarted(view, url);
        }
    }

    // Needs android M or newer version check
    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    public void onReceivedError(@NonNull WebView view, @NonNull WebResourceRequest request, @NonNull WebResourceError error) {

        // Only main-frame failures are logged and reported. Failures of sub-resources such as
        // images or scripts are ignored.
        if (request.isForMainFrame()) {

            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(appContext);
            Bundle bundle = new Bundle();
            bundle.putString("received_error_code", String.valueOf(error.getErrorCode()));
            bundle.putString("received_error_description", error.getDescription().toString());
            bundle.putString("received_error_url", request.getUrl().toString());
            bundle.putString("received_error_method", request.getMethod());

            firebaseAnalytics.logEvent("webView_received_error", bundle);


            // Called after the analytics event, so the error is logged even though loading is then
            // stopped.
            reportLoadError(view, error.getErrorCode(), request.getUrl().toString());
        }

    }

    @Override
    public void onReceivedHttpAuthRequest(@NonNull WebView view, @NonNull HttpAuthHandler handler, @Nullable String host, @Nullable String realm) {
        Resources res = appContext.getResources();
        // Credentials are supplied only when this boolean resource is true. Otherwise the request
        // always falls through to the default handling below.
        if (res.getBoolean(R.bool.setting_webview_http_auth)) {
            // if Basic auth is needed.
            // http basic auth.
            String[] whiteArr = res.getStringArray(R.array.http_basic_auth_white_list);
            for (String entry : whiteArr) {
                // Each entry must be host, id and password separated by whitespace.
                String[] parts = entry.split("\\s+");
                // The first malformed entry ends the scan, so entries after it are never checked.
                if (parts.length != 3) {
                    break;
                }
                String entryHost = parts[0];
                String id = parts[1];
                String password = parts[2];
                // Matches the host exactly or with a ":443" or ":80" suffix, e.g. entry
                // "example.com" matches the host "example.com:443".
                if (entryHost.equals(host) || (entryHost + ":443").equals(host) || (entryHost + ":80").equals(host)) {
                    handler.proceed(id, password);
                    return;
                }
            }
        }

        // cancel Basic auth.
        super.onReceivedHttpAuthRequest(view, handler, host, realm);
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        // HTTP error statuses produce no event here. The 403/404 detection relies on the page
        // title in onPageFinished.
        super.onReceivedHttpError(view, request, errorResponse);
    }

    // Needs android N or newer version check
    @RequiresApi(api = Build.VERSION_CODES.N)
    @Override
    public boolean shouldOverrideUrlLoading(@NonNull WebView view, @NonNull WebResourceRequest request) {
        // Whatever the helper returns decides whether the WebView loads the URL itself.
        return doShouldOverrideUrlLoading(view, request.getUrl().toString());
    }

}
