/*
 * Hosts a WebView and turns its JSON messages and JavaScript-bridge calls into native actions:
 * dialogs, intents for PDF, mail, phone and browser, location-settings checks, analytics events,
 * login bookkeeping and image uploads. A subclass must pass its WebView to setupWebView before any
 * message that loads a page arrives; that call installs the page client, a chrome handler whose
 * file chooser drives the permission, camera and picker flow, and the "tapps" JavaScript
 * interface. Uploads share the fileCallback, cameraFile and dialog fields across the permission
 * launchers, onActivityResult and onFilePicked, and each path ends by answering fileCallback and
 * clearing it. A successful login stores its values in preferences and then runs a loader; its
 * JSON either finishes the activity with code 4010 or is compared with the last welcome date
 * before a background sync. Messages meant for the hosting activity go through bridgeListener,
 * which is the activity cast to BridgeCallback in onViewCreated.
 */
package jp.co.welsalor.tapps;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import listener.BridgeCallback;
import listener.DialogButtonListener;
import listener.DialogCloseListener;
import app.listener.PageListener;
import listener.ProgressListener;
import storage.PreferenceStore;
import app.sync.UpdateInfoRequest;
import app.util.CryptoUtil;
import app.util.TlscUtil;
import app.webview.PageWebViewClient;
import app.webview.WebChromeHandler;
import app.webview.WebJsBridge;
import app.welcome.WelcomeRepository;

import com.appsflyer.AppsFlyerLib;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.co.evvetro.ppsdk.core.PPSDKManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses pass a page fragment to setupWebView that must also implement PageListener and
 * ProgressListener, because both casts there are unchecked. The four launchers are registered in
 * field initializers, which satisfies the AndroidX rule that registerForActivityResult runs before
 * the fragment is created.
 */
public abstract class WebViewFragment extends Fragment implements ProgressListener, WebJsBridge.JsActions {
    // ActivityResultLauncher登録
    private final ActivityResultLauncher<String> storagePermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(),
                    isGranted -> onStoragePermissionResult(isGranted));
    /**
     * Asks for storage and camera together on the capture path before Android R;
     * onMultiplePermissionResult starts the camera only when both are granted.
     */
    private final ActivityResultLauncher<String[]> multiplePermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(),
                    result -> onMultiplePermissionResult(result));
    /**
     * Used only on Android R and later, when the page's chooser asks for capture.
     */
    private final ActivityResultLauncher<String> cameraPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(),
                    isGranted -> onCameraPermissionResult(isGranted));
    /**
     * The image-only photo picker hands its single URI, or null on cancel, to onFilePicked, which
     * answers fileCallback.
     */
    private final ActivityResultLauncher<PickVisualMediaRequest> imagePickerLauncher = registerForActivityResult(
            new ActivityResultContracts.PickVisualMedia(), uri -> onFilePicked(uri));

    /**
     * Target file for the camera's EXTRA_OUTPUT. It is set in launchCamera and read back in
     * onActivityResult and getCapturedImageUris, and it is null after resetCameraState until a new
     * file is made.
     */
    private File cameraFile;
    /**
     * Pending answer for the WebView file chooser, set in onShowFileChooser. The WebView expects
     * one answer per chooser request, so every upload path calls onReceiveValue and then nulls
     * this field, letting the page open the chooser again.
     */
    private ValueCallback fileCallback;
    /**
     * Latest dialog built by showOneButtonDialog, showTwoButtonDialog, showUpdateDialog,
     * showErrorDialog or setDialog. Their button listeners read this field when tapped rather than
     * a local, so opening another dialog changes which one those buttons act on.
     */
    private Dialog dialog;

    /**
     * Null until setupWebView runs, which is why the loading helpers check it first.
     */
    private WebView webView;
    /**
     * URL from a 9017 message, held while the location-settings check runs. It is loaded after a
     * successful check through a 9999 message, or after the resolution dialog returns RESULT_OK
     * with request code 201.
     */
    private String pendingUrl;
    private PageWebViewClient webViewClient;
    private WebChromeHandler webChromeClient;
    /**
     * Hosting activity as BridgeCallback, set in onViewCreated; everything sent to it is a raw
     * JSON string.
     */
    private BridgeCallback bridgeListener;
    public boolean allowsBackNavigation() {
        return false;
    }

    /**
     * Does nothing until setupWebView has stored a WebView; the header update button and the
     * timeout dialog's reload button both come here.
     */
    protected void reloadWebView() {
        if (webView != null) {
            webView.reload();
        }
    }


    /**
     * Dispatches on the integer TAG. Tags 3010, 3020, 3030, 3050, 9012, 3120 and 3121 go unchanged
     * to the activity, 9011 to 9017 and 9099 act natively, and 9999 either goes to the activity or
     * loads its URL in the passed WebView. A missing TAG or required field throws JSONException,
     * which is only logged, so the message is dropped; unknown tags reach default and do nothing.
     */
    protected void handleWebMessage(String data, WebView webView) {
        try {
            JSONObject jsonObject = new JSONObject(data);
            // getInt throws when TAG is absent or not numeric, which jumps straight to the catch
            // at the end.
            int tag = jsonObject.getInt("TAG");
            switch (tag) {
                // These tags need the activity, so the raw string is forwarded; while
                // bridgeListener is null they are silently dropped.
                case 3010:
                case 3020:
                case 3030:
                case 3050:
                case 9012:
                    if (bridgeListener != null) {
                        bridgeListener.sendMessage(data);
                    }
                    return;
                // Shows a fixed message whose only button dismisses. The dialog is a local here,
                // so the dialog field is left as it was.
                case 9011: {
                    View customView = requireActivity().getLayoutInflater().inflate(R.layout.alert_defalt_one, null);
                    Button button = customView.findViewById(R.id.btn_open);
                    AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
                    builder.setMessage(requireActivity().getString(R.string.alert_defalt_message));
                    builder.setCancelable(false);
                    builder.setView(customView);
                    Dialog dialog = builder.create();
                    button.setOnClickListener(view -> dismissAlertDialog(dialog, view));
                    dialog.show();
                    return;
                }
                case 9013:
                    // First looks for an app registered for application/pdf. If there is none, the
                    // retry below widens the match, and the error dialog appears only when both
                    // attempts find no handler.
                    Uri pdfUrl = Uri.parse(jsonObject.getString("URL"));
                    Intent pdfIntent = new Intent();
                    pdfIntent.setAction(Intent.ACTION_VIEW);
                    pdfIntent.setDataAndType(pdfUrl, "application/pdf");

                    try {
                        // 一般的なアプリIntent発行
                        startActivity(pdfIntent);
                    } catch (android.content.ActivityNotFoundException e) {
                        // ブラウザアプリIntent発行
                        try {
                            // setData clears the MIME type that setDataAndType set, so the second
                            // attempt matches any handler of the URL alone, such as a browser.
                            pdfIntent.setData(pdfUrl);
                            startActivity(pdfIntent);
                        } catch (ActivityNotFoundException ex) {
                            // PDFを開くアプリが見つからなかった場合のERROR処理
                            showErrorDialog(getString(R.string.pdf_error_message));
                        }
                    }
                    return;
                case 9014:
                    // ACTION_SENDTO resolves by the URI's scheme; with no handler the failure is
                    // only logged and the page gets no reply.
                    String emailUrl = jsonObject.getString("URL");
                    Intent emailIntent = new Intent();
                    emailIntent.setAction(Intent.ACTION_SENDTO);
                    emailIntent.setData(Uri.parse(emailUrl));

                    try {
                        startActivity(emailIntent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                    return;
                case 9015:
                    // ACTION_VIEW lets whichever app handles the URI show it, and no call is
                    // placed from here; a missing handler is only logged.
                    String telUrl = jsonObject.getString("URL");
                    Intent dialIntent = new Intent();
                    dialIntent.setAction(Intent.ACTION_VIEW);
                    dialIntent.setData(Uri.parse(telUrl));

                    try {
                        startActivity(dialIntent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                    return;
                case 9016:
                    // Opens the URL outside the app; a missing handler is logged and otherwise
                    // ignored.
                    String externalUrl = jsonObject.getString("URL");
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(externalUrl)));
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                    return;
                case 9017:
                    // The URL waits in pendingUrl, and checkLocationSettings decides later whether
                    // and how it is loaded.
                    pendingUrl = jsonObject.getString("URL");
                    checkLocationSettings();
                    return;
                case 9099:
                    // On STP010Fragment and TermsWebFragment the message gets two buttons: btn_ok
                    // loads URL in the passed WebView and dismisses, and btn_finish finishes the
                    // activity with FINISH_ACTIVITY_CODE 10000. Any other page shows the message
                    // with a single dismiss button and never reads URL.
                    if (this instanceof STP010Fragment || this instanceof TermsWebFragment) {
                            View customView = requireActivity().getLayoutInflater().inflate(R.layout.alert_defalt_two, null);

                            Button button = customView.findViewById(R.id.btn_ok);
                            Button finishButton = customView.findViewById(R.id.btn_finish);
                            AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
                            builder.setMessage(jsonObject.getString("MESSAGE"));
                            builder.setCancelable(false);
                            builder.setView(customView);
                            // A missing URL throws here, before the dialog is created or shown, so
                            // the message is dropped with nothing on screen.
                            String url = jsonObject.getString("URL");
                            Dialog dialog = builder.create();
                            button.setOnClickListener(view -> onDialogLinkClicked(webView, url, dialog, view));
                            finishButton.setOnClickListener(view -> onDialogFinishClicked(dialog, view));
                            dialog.show();
                            return;

                    } else {
                            View customView = requireActivity().getLayoutInflater().inflate(R.layout.alert_defalt_one, null);

                            Button button = customView.findViewById(R.id.btn_open);
                            AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
                            builder.setMessage(jsonObject.getString("MESSAGE"));
                            builder.setCancelable(false);
                            builder.setView(customView);
                            Dialog dialog = builder.create();
                            button.setOnClickListener(view -> dismissMessageDialog(dialog, view));
                            dialog.show();
                            return;

                    }
                case 9999:
                    // MainActivity, HalfModalActivity and SlideActivity receive the whole JSON
                    // through BaseActivity.handleJsonMessage, and the cast succeeds only if these
                    // hosts are BaseActivity subclasses. Any other host loads URL directly in the
                    // passed WebView, if one was given.
                    if (requireActivity() instanceof MainActivity
                            || requireActivity() instanceof HalfModalActivity
                            || requireActivity() instanceof SlideActivity) {
                        ((BaseActivity) requireActivity()).handleJsonMessage(jsonObject);

                    } else {
                        if (webView != null) {
                            webView.loadUrl(jsonObject.getString("URL"));
                        }
                    }
                    return;
                // Forwarded like the first group. openReceipt builds its own 3120 message and
                // sends it to bridgeListener directly rather than through this switch.
                case 3120:
                case 3121:
                    if (bridgeListener != null) {
                        bridgeListener.sendMessage(data);
                    }
                    return;
                default:
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * WebView methods must run on the UI thread, so the load is posted there, which lets bridge
     * calls from other threads use it; nothing happens before setupWebView.
     */
    protected void loadUrlOnUiThread(String url) {
        if (webView != null) {
            requireActivity().runOnUiThread(() -> loadUrlOnPage(url));
        }
    }

    /**
     * Title-less form of the overload below, passing a null title.
     */
    protected void showOneButtonDialog(String message, DialogCloseListener listener) {
        showOneButtonDialog(null, message, listener);
    }

    /**
     * The button passes the current dialog field to the listener, so the listener decides whether
     * to dismiss. The dialog is not cancelable, so back and outside taps do nothing, and with a
     * null listener the button does nothing and the dialog stays open.
     */
    protected void showOneButtonDialog(String title, String message, DialogCloseListener listener) {
        View customView = getLayoutInflater().inflate(R.layout.alert_defalt_one, null);
        Button okButton = customView.findViewById(R.id.btn_open);
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setView(customView);
        dialog = builder.create();

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClose(v, dialog);
                }
            }
        });
        dialog.show();
    }

    /**
     * btn_ok hands the view and the current dialog field to onReloadConfirmed, which decides what
     * to do, while btn_finish only dismisses.
     */
    protected void showTwoButtonDialog(String message, DialogButtonListener listener) {
        View customView = getLayoutInflater().inflate(R.layout.alert_defalt_two, null);

        Button okButton = customView.findViewById(R.id.btn_ok);
        Button finishButton = customView.findViewById(R.id.btn_finish);
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setView(customView);
        dialog = builder.create();

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onReloadConfirmed(view, dialog);
                }
            }
        });
        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * btn_update opens store_url with request code 9010. onActivityResult has no branch for 9010,
     * so that result goes to super and the dialog stays open until btn_finish is tapped.
     */
    protected void showUpdateDialog(String message) {
        View customView = getLayoutInflater().inflate(R.layout.alert_defalt_update, null);

        Button okButton = customView.findViewById(R.id.btn_update);
        Button finishButton = customView.findViewById(R.id.btn_finish);
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setView(customView);
        dialog = builder.create();

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Uri storeUrl = Uri.parse(getString(R.string.store_url));
                Intent storeIntent = new Intent(Intent.ACTION_VIEW, storeUrl);
                startActivityForResult(storeIntent, 9010);
            }
        });
        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
        dialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Any nonzero NEWS_UNREAD_COUNT shows the badge, and 0 or an unset count hides it; INVISIBLE
     * keeps its layout space. requireView throws before the view exists, and layouts without the
     * badge are skipped.
     */
    protected void updateNewsBadge() {
        SharedPreferences preferences = PreferenceStore.getPreferences(requireContext());
        View newsBadge = requireView().findViewById(R.id.news_alert_badge);
        if (newsBadge != null) {
            if (preferences.getInt("NEWS_UNREAD_COUNT", 0) == 0) {
                newsBadge.setVisibility(View.INVISIBLE);
            } else {
                newsBadge.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Each header button is optional: only those found in this fragment's layout get a listener.
     * This runs from onViewCreated after bridgeListener is set, which onHeaderNewsClick relies on.
     */
    protected void setupHeaderButtons() {
        ImageButton btnMenu = requireView().findViewById(R.id.btn_home_drawer_menu);
        ImageButton btnUpdate = requireView().findViewById(R.id.btn_home_drawer_update);

        if (btnMenu != null) {
            btnMenu.setOnClickListener(this::onHeaderMenuClick);
        }
        if (btnUpdate != null) {
            btnUpdate.setOnClickListener(this::onHeaderUpdateClick);
        }
        View btnMyQr = requireView().findViewById(R.id.btn_home_drawer_my_qr);
        if (btnMyQr != null) {
            btnMyQr.setOnClickListener(this::onHeaderIpClick);
        }
        View btnNews = requireView().findViewById(R.id.btn_home_drawer_news);
        if (btnNews != null) {
            btnNews.setOnClickListener(this::onHeaderNewsClick);
        }
    }

    /**
     * Replaces the dialog that the shared button listeners act on.
     */
    public void setDialog(Dialog dialog) {
        this.dialog = dialog;
    }

    /**
     * Request codes used here: 101 is the file picker and 102 the camera, both answering
     * fileCallback, and 201 is the location-settings resolution. Any other code, including 9010
     * from the update dialog, goes to super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 101 || requestCode == 102) {
            // On Android R and later only 102 reaches this branch, because onShowFileChooser uses
            // imagePickerLauncher instead of launchFilePicker there. A successful shot is copied
            // into Pictures, and then the photo picker opens so that the user's choice reaches the
            // page through onFilePicked.
            if (Build.VERSION_CODES.R <= Build.VERSION.SDK_INT) {
                // A cancelled camera leaves no photo to copy.
                Uri copiedUri = resultCode != Activity.RESULT_OK ? null : copyImageToPictures(
                        cameraFile.getName(), getUriForCameraFile(getActivity(), cameraFile));
                // copyImageToPictures returns null after an IOException, and that leads to the
                // null answer below, just as a cancel does.
                if (copiedUri != null) {
                    imagePickerLauncher.launch(new PickVisualMediaRequest.Builder()
                            .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                            .build());
                } else {
                    fileCallback.onReceiveValue(null);
                    fileCallback = null;
                }

                return;
            }

            // カメラ撮影時のみ撮影画像をコピーする
            if (Build.VERSION_CODES.Q == Build.VERSION.SDK_INT && requestCode == 102) {
                // On Q the copied MediaStore URI itself goes to the page, and no picker follows.
                Uri copiedUri = resultCode != Activity.RESULT_OK ? null : copyImageToPictures(
                        cameraFile.getName(), getUriForCameraFile(getActivity(), cameraFile));
                if (copiedUri != null) {
                    fileCallback.onReceiveValue(new Uri[] { copiedUri });
                } else {
                    fileCallback.onReceiveValue(null);
                }
                fileCallback = null;
                return;
            }

            // Reached before Q, or on Q for the file picker. With no pending chooser there is
            // nothing to answer.
            if (null == fileCallback) {
                super.onActivityResult(requestCode, resultCode, data);
                return;
            }
            Uri[] results = null;

            // Any result other than OK leaves results null, which tells the page the choice was
            // cancelled.
            if (resultCode == Activity.RESULT_OK) {
                if (null == data) {
                    // If there is not data, then we may have taken a photo
                    results = getCapturedImageUris(getActivity());
                } else {
                    // A picker returns its choice as a data string. A camera given EXTRA_OUTPUT
                    // may return an intent without one, so the captured file is registered
                    // instead; if no camera ran, that gives null.
                    String dataString = data.getDataString();
                    if (dataString != null) {
                        results = new Uri[] { Uri.parse(dataString) };
                    } else {
                        results = getCapturedImageUris(getActivity());
                    }
                }
            }
            fileCallback.onReceiveValue(results);
            fileCallback = null;
        } else if (requestCode == 201) {
            if (resultCode == Activity.RESULT_OK) {
                webView.loadUrl(pendingUrl);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Every host activity must implement BridgeCallback, or the cast throws ClassCastException
     * here. The badge and header setup need the inflated view, which exists only from this
     * callback on.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bridgeListener = (BridgeCallback) getActivity();
        updateNewsBadge();
        setupHeaderButtons();
    }

    /**
     * Bridge call; it is ignored once the fragment is detached.
     */
    @Override
    public void openSetting() {
        if (getActivity() == null) {
            return;
        }
        startActivity(new Intent(getActivity(), SOT010Activity.class));
    }

    /**
     * Posts to the UI thread, and from there a {"TAG":2010} message goes to the activity.
     */
    @Override
    public void onTouchMobileTCard() {
        if (getActivity() == null) {
            return;
        }

        getActivity().runOnUiThread(this::sendTag2010);
    }

    /**
     * Same pattern as onTouchMobileTCard, but it sends tag 2020.
     */
    public void notifyTag2020() {
        if (getActivity() == null) {
            return;
        }

        getActivity().runOnUiThread(this::sendTag2020);
    }

    /**
     * Removes the login flag, the permission-prompt dates and the cached point, coupon, news and
     * card values. TLSC, LAST_AUTH_DATE, START_FIRST_DATE and FIRST_T_LOGIN_DATE stay, and
     * completedLoginFull compares TLSC on the next login. After clearing cookies it finishes with
     * FINISH_ACTIVITY_CODE 3010 for the caller.
     */
    @Override
    public void logout() {
        // ログイン関連情報を削除
        SharedPreferences.Editor editor = PreferenceStore.getPreferences(requireActivity()).edit();
        editor.remove("PUSH_PERMISSION_PRE_DATE");
        editor.remove("LOCATION_PERMISSION_PRE_DATE");
        editor.remove("COUPON_LAST_DATE");
        editor.remove("NEWS_UNREAD_COUNT");
        editor.remove("COUPON_COUNT");
        editor.remove("LOGIN_FLG");
        editor.remove("TPOINT");
        editor.remove("T_CARD_FLG");
        // SharedPreferences登録
        editor.apply();
        TlscUtil.clearCookies();
        Intent intent = new Intent();
        intent.putExtra("FINISH_ACTIVITY_CODE", 3010);
        requireActivity().setResult(Activity.RESULT_OK, intent);
        requireActivity().finish();
    }

    public void openMenu() {

    }

    @Override
    public void logEvent(String eventName, String eventParams) {
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(requireActivity());
        analytics.logEvent(eventName, parseBundle(eventParams));
    }

    public void setUserProperties(String userType, String loginStatus) {

    }

    @Override
    public void closeTstamp() {

    }

    /**
     * Logs the receipt event, then sends {"TAG":3120} straight to the activity, bypassing
     * handleWebMessage.
     */
    @Override
    public void openReceipt() {
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(requireActivity());
        analytics.logEvent("app_e_receipt", null);

        JSONObject tag3120 = new JSONObject();
        try {
            tag3120.put("TAG", 3120);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // BridgeCallbackへ送信
        if (bridgeListener != null) {
            bridgeListener.sendMessage(tag3120.toString());
        }
    }

    @Override
    public void openView(String url) {
        if (webView != null) {
            requireActivity().runOnUiThread(() -> sendUrlMessage(url));
        }
    }

    public void hideProgress() {

    }

    public void showProgress() {

    }

    /**
     * Loading stops and the chrome client is detached before child views are removed and destroy
     * is called; a destroyed WebView must not be used again.
     */
    protected void destroyWebView(WebView target) {
        target.stopLoading();
        target.setWebChromeClient(null);
        unregisterForContextMenu(target);
        target.removeAllViews();
        target.destroy();
    }

    public void onCloseWindow(WebView target) {

    }

    /**
     * page must implement PageListener and ProgressListener, because both are cast without checks.
     * Long-press is consumed on every page except SimpleWebFragment, and the shared settings and
     * bridge are applied last by the one-argument overload.
     */
    protected void setupWebView(WebView webView, Fragment page) {
        this.webView = webView;
        webViewClient = new PageWebViewClient();
        webViewClient.setPageListener((PageListener) page);
        webView.setWebViewClient(webViewClient);
        // WebViewからの長押しイベントはChromeの長押し（テキスト選択）をキャンセルするために利用
        if (!(page instanceof SimpleWebFragment)) {
            webView.setOnLongClickListener(view -> true);
        }
        webChromeClient = new WebChromeHandler((ProgressListener) page) {
            @Override
            public boolean onShowFileChooser(
                    WebView webView, ValueCallback filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                // A new chooser may open before the previous one was answered; answering the old
                // callback with null first closes that earlier request.
                if (fileCallback != null) {
                    fileCallback.onReceiveValue(null);
                }
                fileCallback = filePathCallback;
                // Routing: from R, capture asks for the camera permission and then calls
                // launchCamera, and a plain pick opens the photo picker. Before R, capture asks
                // for storage and camera and then calls launchCamera, and a plain pick asks for
                // storage and then calls launchFilePicker.
                if (Build.VERSION_CODES.R <= Build.VERSION.SDK_INT) {
                    if (fileChooserParams.isCaptureEnabled()) {
                        requestCameraPermission();
                    } else {
                        imagePickerLauncher.launch(new PickVisualMediaRequest.Builder()
                                .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                                .build());
                    }
                } else {
                    if (fileChooserParams.isCaptureEnabled()) {
                        requestStorageAndCameraPermissions();
                    } else {
                        requestStoragePermission();
                    }
                }
                // Returning true tells the WebView the request was taken, which commits this class
                // to answering fileCallback later.
                return true;
            }
        };
        webView.setWebChromeClient(webChromeClient);
        setupWebView(webView);
    }

    @Override
    public void completedLoginBasic(String errorTag, String tlsc, String lastAuthDate, String tpoint, String errorDetail, String tCardFlag) {
        completedLoginFull(errorTag, tlsc, lastAuthDate, tpoint, errorDetail, tCardFlag, "1");
    }

    /**
     * Login result from the bridge. errorTag "0" stores the login values and starts the
     * update-info loader. "1", "2" and any other value, null included, show a login error whose
     * button finishes the activity.
     */
    @Override
    public void completedLoginFull(String errorTag, String tlsc, String lastAuthDate,
                  String tpoint, String errorDetail, String tCardFlag, String communicationErrorFlag) {
        // SharedPreferencesに設定（自動ログイン情報）
        SharedPreferences preferences = PreferenceStore.getPreferences(requireActivity());
        SharedPreferences.Editor editor = preferences.edit();

        // Flag "0" marks a new ID link: the event is logged and FIRST_T_LOGIN_DATE is derived from
        // lastAuthDate.
        if ("0".equals(communicationErrorFlag)) {
            FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(requireContext());
            analytics.logEvent("new_id_renkei", null);

            // lastAuthDate arrives as 14 digits in yyyyMMddHHmmss and is stored as yyyy-MM-dd
            // HH:mm, so the seconds are dropped. An unparsable value throws RuntimeException
            // before any edit is applied.
            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
            SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
            String firstLoginDate;
            try {
                Date date = inputFormat.parse(lastAuthDate);
                firstLoginDate = outputFormat.format(Objects.requireNonNull(date));
            } catch (ParseException e) {
                throw new RuntimeException(e);
            }
            editor.putString("FIRST_T_LOGIN_DATE", firstLoginDate);
        }

        // A new ID link (flag "0") keeps the first login date put above, even for another account.
        if (!"0".equals(communicationErrorFlag) && !preferences.getString("TLSC", "").isEmpty()) {
            // With any other flag, a stored TLSC that differs from the incoming one drops
            // FIRST_T_LOGIN_DATE; an empty stored TLSC leaves it alone.
            if (!preferences.getString("TLSC", "").equals(tlsc)) {
                editor.remove("FIRST_T_LOGIN_DATE");
            }
        }

        // Only the string "0" counts as success; every other value, including null, ends in a
        // login error dialog.
        if ("0".equals(errorTag)) {
            FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(requireActivity());
            analytics.logEvent("tutorial_complete", null);
            analytics.setUserProperty("user_type", "registered");
            analytics.setUserProperty("logged_in_status", "logged_in");
            editor.putBoolean("LOGIN_FLG", true);
            // START_FIRST_DATE is written only on the first successful login and kept afterwards,
            // while LAST_AUTH_DATE is overwritten every time.
            if (preferences.getString("START_FIRST_DATE", "").isEmpty()) {
                editor.putString("START_FIRST_DATE", lastAuthDate);
            }
            editor.putString("LAST_AUTH_DATE", lastAuthDate);
            editor.putString("TPOINT", tpoint);
            editor.putString("T_CARD_FLG", tCardFlag);
            // TLSC is stored exactly as received. CryptoUtil.decrypt's result is what becomes the
            // push member ID, the AppsFlyer customer ID and the Firebase user ID, and with a null
            // or empty tlsc none of these is set.
            if (tlsc != null && !tlsc.isEmpty()) {
                if (getResources().getBoolean(R.bool.isPushEnabled)) {
                    // ログイン時にMember ID 設定
                    PPSDKManager.sharedManager(requireContext())
                            .setPushMemberId(CryptoUtil.decrypt(tlsc));
                    // When registerPushMember reports failure, retryTlsc receives the same
                    // decrypted ID.
                    boolean registered = TlscUtil.registerPushMember(requireContext());
                    if (!registered) {
                        TlscUtil.retryTlsc(requireContext(), CryptoUtil.decrypt(tlsc));
                    }
                }
                editor.putString("TLSC", tlsc);
                // AppsFlyer AndroidSDKにUIDの設定と、セッション送信
                String userId = CryptoUtil.decrypt(tlsc);
                AppsFlyerLib.getInstance()
                        .setCustomerIdAndLogSession(userId, requireActivity());
                analytics.setUserProperty("customer_id", userId);
                analytics.setUserId(userId);
            }
            editor.apply();
            requireActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Loader ID 1 starts on the UI thread. onLoadFinished destroys it, so the next
                    // login starts a fresh request instead of being handed the earlier result.
                    LoaderManager.getInstance(WebViewFragment.this).initLoader(1, null, loaderCallbacks);
                }
            });

        } else if ("2".equals(errorTag)) {
            // Errors "2" and "1" differ only in the detail string placed inside
            // login_error_message.
            String message = getString(R.string.login_error_message, getString(R.string.login_error_unsubscribe));
            showLoginDialog(message);
        } else if ("1".equals(errorTag)) {
            String message = getString(R.string.login_error_message, getString(R.string.login_error_param));
            showLoginDialog(message);
        } else {
            // Any other tag appends ":" plus errorDetail to login_error_account, or just ":" when
            // the detail is null or empty.
            String message;
            if (errorDetail != null && !errorDetail.isEmpty()) {
                message = getString(R.string.login_error_message, getString(R.string.login_error_account, (":" + errorDetail)));
            } else {
                message = getString(R.string.login_error_message, getString(R.string.login_error_account, (":")));
            }
            showLoginDialog(message);
        }

    }

    @Override
    public void getToken() {

    }

    @Override
    public void openFlyer() {

    }

    @Override
    public void openAgreement() {

    }

    @Override
    public void openVersion() {
        if (getActivity() == null) {
            return;
        }
        startActivity(new Intent(getActivity(), SOT020Activity.class));
    }

    @Override
    public void openRewardModal(String modalTitle, String modalMsg) {
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(() -> showOneButtonDialog(modalTitle, modalMsg, (view, dialog) -> dialog.dismiss()));
    }

    @Override
    public void openTimeoutError() {
        final String msg = getString(R.string.msg_app_timeout, getString(R.string.msg_timeout_period));
        // The message is built before posting. The first button reloads the page and dismisses,
        // and the second only dismisses.
        requireActivity().runOnUiThread(() -> showTwoButtonDialog(msg, (view, dialog) -> {
            reloadWebView();
            dialog.dismiss();
        }));
    }

    /**
     * The dialog goes into the field, and dismissCurrentDialog dismisses whatever the field holds
     * at tap time.
     */
    private void showErrorDialog(String message) {
        final View customView =
                requireActivity().getLayoutInflater().inflate(R.layout.alert_defalt_one, null);
        final Button button = customView.findViewById(R.id.btn_open);
        final AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setView(customView);
        dialog = builder.create();

        button.setOnClickListener(view -> dismissCurrentDialog(view));
        dialog.show();
    }

    private void loadUrlOnPage(String url) {
        webView.loadUrl(url);
    }

    /**
     * Asks Play services whether device settings satisfy a high-accuracy request, with
     * setAlwaysShow(true) so that the resolution dialog is offered. The request is used only for
     * this check, and no location updates are started here.
     */
    private void checkLocationSettings() {
        LocationRequest request =
                LocationRequest.create().setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                        .setInterval(1000)
                        .setFastestInterval(5000);
        LocationSettingsRequest locationSettingsRequest = new LocationSettingsRequest.Builder()
                .setAlwaysShow(true)
                .addLocationRequest(request).build();
        SettingsClient settingsClient = LocationServices.getSettingsClient(requireActivity());
        Task<LocationSettingsResponse> response =
                settingsClient.checkLocationSettings(locationSettingsRequest);

        // Without an executor the listener runs on the main thread, where onLocationSettingsResult
        // may start the resolution dialog.
        response.addOnCompleteListener(task -> onLocationSettingsResult(task));
    }

    /**
     * Earlier captures are cleared first. If an app handles ACTION_IMAGE_CAPTURE, a fresh file's
     * FileProvider URI is passed as EXTRA_OUTPUT so the photo lands there, and the result returns
     * with code 102; with no camera app, the pending chooser is answered with null.
     */
    private void launchCamera() {
        resetCameraState();

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (intent.resolveActivity(requireActivity().getPackageManager()) != null) {
            cameraFile = createImageFile();
            Uri tempUri = getUriForCameraFile(requireActivity(), cameraFile);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, tempUri);
            startActivityForResult(intent, 102);
        } else if (fileCallback != null) {
            fileCallback.onReceiveValue(null);
            fileCallback = null;
        }
    }

    /**
     * Chooser for openable images. Its result returns with code 101 and reaches fileCallback in
     * onActivityResult.
     */
    private void launchFilePicker() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        startActivityForResult(Intent.createChooser(intent, "ファイル選択"), 101);

    }

    /**
     * Registers an existing file path as a JPEG row in external images and returns the new content
     * URI, which getCapturedImageUris hands to the page.
     */
    private Uri insertImageToMediaStore(Context context, String imagePath) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(MediaStore.Images.Media.DATA, imagePath);
        contentValues.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");

        return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
    }

    /**
     * Null or "" gives null, so the event is logged without parameters. Each top-level key becomes
     * a string extra, with numbers and booleans turned into text by getString, and invalid JSON is
     * logged and yields an empty Bundle.
     */
    private Bundle parseBundle(String json) {
        if (json == null || "".equals(json)) {
            return null;
        }
        Bundle bundle = new Bundle();
        try {
            JSONObject jsonObject = new JSONObject(json);
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                String value = jsonObject.getString(key);
                bundle.putString(key, value);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return bundle;
    }

    /**
     * Only used before R, ahead of launchFilePicker; the answer lands in
     * onStoragePermissionResult.
     */
    private void requestStoragePermission() {
        storagePermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Before R, capture needs both permissions; onMultiplePermissionResult reports whichever is
     * missing.
     */
    private void requestStorageAndCameraPermissions() {
        multiplePermissionLauncher.launch(new String[] {
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA });
    }

    private void requestCameraPermission() {
        cameraPermissionLauncher.launch(Manifest.permission.CAMERA);
    }

    /**
     * Runs saveWelcomeDataAndFinish on a new single-thread executor, away from the UI thread.
     */
    private void runWelcomeTask(JSONObject jsonObject) {
        WelcomeRepository repository = new WelcomeRepository(requireContext());
        ExecutorService service = Executors.newSingleThreadExecutor();
        service.execute(() -> saveWelcomeDataAndFinish(repository, jsonObject));
    }

    /**
     * Re-encodes the image at source as JPEG at quality 70 into Pictures/V-POINT/ through
     * MediaStore. RELATIVE_PATH, IS_PENDING and VOLUME_EXTERNAL_PRIMARY exist from Android Q on,
     * which matches the Q-and-later branches that call this. It returns the new URI, or null after
     * an IOException.
     */
    private Uri copyImageToPictures(String fileName, Uri source) {
        InputStream inputStream = null;
        OutputStream outputStream = null;
        Bitmap bitmap = null;

        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/V-POINT/");
        // IS_PENDING 1 keeps the new row hidden from other apps while it is written; the finally
        // block resets it to 0 whether or not the copy worked.
        values.put(MediaStore.Images.Media.IS_PENDING, 1);

        ContentResolver resolver = requireActivity().getApplicationContext().getContentResolver();
        Uri uriSaveImage = resolver.insert(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);

        try {
            inputStream = resolver.openInputStream(source);

            outputStream = resolver.openOutputStream(uriSaveImage);
            bitmap = BitmapFactory.decodeStream(inputStream);
            // Bitmap圧縮化
            bitmap.compress(Bitmap.CompressFormat.JPEG, 70, outputStream); // quality 70% だけ JPEG に圧縮｡

            // The finally block still runs before this value is returned, clearing the pending
            // flag, closing both streams and recycling the bitmap.
            return uriSaveImage;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {

            values.clear();
            values.put(MediaStore.Images.Media.IS_PENDING, 0);
            resolver.update(uriSaveImage, values, null, null);

            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (bitmap != null) {
                bitmap.recycle();
            }

        }

        return null;
    }

    /**
     * Both dates use yyyy-MM-dd HH:mm. With no stored WELCOME_LAST_DATE, or no server date, the
     * sync runs. Otherwise it runs only when the server date is strictly later: 10:05 against
     * 10:00 syncs, while equal minutes finish at once with code 4010. Any other format makes
     * LocalDateTime.parse throw DateTimeParseException.
     */
    private void checkWelcomeDate(JSONObject jsonObject, String welcomeDateStr) {
        // 最終ウェルカム日時を取得
        SharedPreferences sharedPreferences = PreferenceStore.getPreferences(requireContext());
        String lastWelcomeDateStr = sharedPreferences.getString("WELCOME_LAST_DATE", null);
        String dateFormat = "yyyy-MM-dd HH:mm";
        // 最終ウェルカム日時、または更新日時が未設定の場合
        if (TextUtils.isEmpty(lastWelcomeDateStr) || welcomeDateStr == null) {
            runWelcomeTask(jsonObject);
            return;
        }

        // 日時文字列をLocalDateTimeに変換
        LocalDateTime welcomeDate = LocalDateTime.parse(
                welcomeDateStr, DateTimeFormatter.ofPattern(dateFormat));
        LocalDateTime lastDate = LocalDateTime.parse(
                lastWelcomeDateStr, DateTimeFormatter.ofPattern(dateFormat));

        if (welcomeDate.isAfter(lastDate)) {
            runWelcomeTask(jsonObject);
        } else {
            Intent intent = new Intent();
            intent.putExtra("FINISH_ACTIVITY_CODE", 4010);
            requireActivity().setResult(Activity.RESULT_OK, intent);
            requireActivity().finish();

        }
    }

    /**
     * Clears the login flag, point, card flag and cookies before the error shows, so a failed
     * login leaves no auto-login state. TLSC is kept, and the only button dismisses and finishes
     * the activity.
     */
    private void showLoginDialog(String message) {
        // 自動ログイン情報が設定されていたら削除
        SharedPreferences.Editor editor = PreferenceStore.getPreferences(requireActivity()).edit();
        editor.remove("LOGIN_FLG");
        editor.remove("TPOINT");
        editor.remove("T_CARD_FLG");
        editor.apply();
        TlscUtil.clearCookies();

        final View customView =
                getLayoutInflater().inflate(R.layout.alert_defalt_one, null);
        final Button button = customView.findViewById(R.id.btn_open);
        final AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setView(customView);
        final Dialog dialog = builder.create();
        // ボタン 処理
        button.setOnClickListener(view -> dismissDialogAndFinish(dialog, view));
        dialog.show();
    }

    /**
     * Returns a one-element array for the camera file, or null when no camera file exists. The
     * element itself is null if the MediaStore insert returns null.
     */
    private Uri[] getCapturedImageUris(Context context) {
        if (null != cameraFile) {
            // データがnullの場合、カメラで撮影したファイルがある可能性があるので取得
            Uri result = insertImageToMediaStore(context, cameraFile.getAbsolutePath());
            return new Uri[] { result };
        }
        return null;
    }

    private void dismissCurrentDialog(View view) {
        dialog.dismiss();
    }

    /**
     * Only the path is made here, inside the app's V-POINT external files directory, with the
     * current time in milliseconds in the name; nothing is written until the camera saves to it.
     */
    private File createImageFile() {
        File storageDir = requireActivity().getExternalFilesDir("V-POINT");
        String fileName = String.format("CameraIntent_%s.jpg", System.currentTimeMillis());
        return new File(storageDir, fileName);
    }

    /**
     * Calls TlscUtil.deleteVPointImages and forgets the previous file, so cameraFile stays null
     * until launchCamera makes a new one.
     */
    private void resetCameraState() {
        TlscUtil.deleteVPointImages(requireActivity());
        cameraFile = null;
    }

    /**
     * The authority is the package name plus ".fileprovider", and it must match a declared
     * FileProvider, or getUriForFile throws IllegalArgumentException.
     */
    private Uri getUriForCameraFile(Context context, File cameraFile) {
        return FileProvider.getUriForFile(context,
                context.getPackageName() + ".fileprovider", cameraFile);
    }

    private void dismissDialogAndFinish(Dialog dialog, View view) {
        dialog.dismiss();
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    /**
     * Shared WebView setup applied after the page client and chrome handler are installed.
     */
    private void setupWebView(WebView webView) {
        // Exposes WebJsBridge to page scripts as window.tapps, through which its annotated methods
        // call back into this fragment's JsActions.
        webView.addJavascriptInterface(new WebJsBridge(this), "tapps");
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);

        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setDomStorageEnabled(true);
        settings.setGeolocationEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);

        // Lets page media start playing without a tap.
        settings.setMediaPlaybackRequiresUserGesture(false);

        // Remote debugging of web contents is turned on only when the app is built debuggable.
        boolean debuggingEnabled =
                (requireActivity().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;

        if (debuggingEnabled) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        // Keeps the WebView's own user agent and appends a fixed suffix plus
        // TlscUtil.getAppVersion's value.
        String userAgent = settings.getUserAgentString();
        settings.setUserAgentString(userAgent + " T-SITE ver/" + TlscUtil.getAppVersion(requireActivity()));

        // CookieManager is process-wide, so accepting cookies here applies to every WebView in the
        // app; flush writes them to storage.
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.flush();
    }

    /**
     * The event name depends on LOGIN_FLG, which is false when unset.
     */
    private void onHeaderMenuClick(View view) {
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(requireContext());
        boolean loginFlg = PreferenceStore.getPreferences(requireActivity()).getBoolean("LOGIN_FLG", false);

        if (loginFlg) {
            analytics.logEvent("app_header_menu", null);
        } else {
            analytics.logEvent("BeforeAppLogin_header_menu", null);
        }
        // The host activity's layout must contain dl_home_drawer; the drawer opens from the start
        // edge.
        DrawerLayout slideDrawer = requireActivity().findViewById(R.id.dl_home_drawer);
        slideDrawer.openDrawer(Gravity.START);
    }

    private void onHeaderUpdateClick(View view) {
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(requireContext());
        analytics.logEvent("app_header_update_btn", null);

        reloadWebView();
    }


    private void onHeaderIpClick(View view) {
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(requireContext());
        analytics.logEvent("app_header_ip", null);

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.menu_ip)));
        startActivity(intent);
    }

    /**
     * Resets the unread count and refreshes the badge before navigating, so the badge hides at
     * once.
     */
    private void onHeaderNewsClick(View view) {
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(requireContext());
        analytics.logEvent("app_header_shirase", null);

        // お知らせリセット
        SharedPreferences preferences = PreferenceStore.getPreferences(requireContext());
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("NEWS_UNREAD_COUNT", 0);
        editor.apply();

        updateNewsBadge();

        // お知らせ遷移
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("TAG", 3100);
            jsonObject.put("URL", getString(R.string.menu_news_url));
            jsonObject.put("MENU_FLG", false);
            // bridgeListener is used without a null check. This holds because the header listeners
            // are attached in onViewCreated, after the cast that sets it.
            bridgeListener.sendMessage(jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static void dismissMessageDialog(Dialog dialog, View unused) {
        dialog.dismiss();
    }

    /**
     * The load is posted to the UI thread, and the dialog is dismissed immediately without waiting
     * for it.
     */
    private void onDialogLinkClicked(WebView webView, String url, Dialog dialog, View unused) {
        if (webView != null) {
            requireActivity().runOnUiThread(() -> loadUrlInView(webView, url));
        }
        dialog.dismiss();
    }

    /**
     * Finishes the host with FINISH_ACTIVITY_CODE 10000 for whoever started it.
     */
    private void onDialogFinishClicked(Dialog dialog, View unused) {
        dialog.dismiss();
        Intent intent = new Intent();
        intent.putExtra("FINISH_ACTIVITY_CODE", 10000);
        requireActivity().setResult(Activity.RESULT_OK, intent);
        requireActivity().finish();
    }

    private static void dismissAlertDialog(Dialog dialog, View unused) {
        dialog.dismiss();
    }

    private static void loadUrlInView(WebView webView, String url) {
        webView.loadUrl(url);
    }

    /**
     * Answers the chooser with the picked URI, or null on cancel, then clears the callback. Every
     * launch of imagePickerLauncher follows onShowFileChooser, so a callback is expected to be
     * pending.
     */
    private void onFilePicked(Uri uri) {
        if (uri != null) {
            fileCallback.onReceiveValue(new Uri[] { uri });
        } else {
            fileCallback.onReceiveValue(null);
        }
        fileCallback = null;
    }

    /**
     * Before R the gallery needs storage permission. A refusal goes to showErrorDialogWithOk,
     * which also answers the chooser with null.
     */
    private void onStoragePermissionResult(Boolean isGranted) {
        if (isGranted) {
            // ストレージパーミッション許可された場合
            launchFilePicker();
        } else {
            showErrorDialogWithOk(getString(R.string.error_permission_storage));
        }
    }

    /**
     * The message names whichever grant is missing, and the camera starts only when both are
     * granted. For example, storage true and camera false shows error_permission_camera, while
     * storage false and camera true shows error_permission_storage.
     */
    private void onMultiplePermissionResult(Map<String, Boolean> result) {
        boolean isExternalGranted = false;
        boolean isCameraGranted = false;
        for (Map.Entry<String, Boolean> entry : result.entrySet()) {
            if (entry.getKey().equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) && entry.getValue()) {
                isExternalGranted = true;
            } else if (entry.getKey().equals(Manifest.permission.CAMERA) && entry.getValue()) {
                isCameraGranted = true;
            }
        }
        if (!isExternalGranted && !isCameraGranted) {
            showErrorDialogWithOk(getString(R.string.error_permission_storage_camera));
        } else if (isExternalGranted && !isCameraGranted) {
            showErrorDialogWithOk(getString(R.string.error_permission_camera));
        } else if (!isExternalGranted) {
            showErrorDialogWithOk(getString(R.string.error_permission_storage));
        } else {
            launchCamera();
        }
    }

    /**
     * From R on, launchCamera is reached with only the camera permission, because the capture file
     * sits in app-specific external storage.
     */
    private void onCameraPermissionResult(Boolean isGranted) {
        if (isGranted) {
            // カメラパーミッション許可された場合
            launchCamera();
        } else {
            showErrorDialogWithOk(getString(R.string.error_permission_camera));
        }
    }

    private void showErrorDialogWithOk(String message) {
        // Each caller is a refused upload permission: the page hears that no file comes.
        if (fileCallback != null) {
            fileCallback.onReceiveValue(null);
            fileCallback = null;
        }
        // The dialog is stored through setDialog, and its positive button dismisses it directly.
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(
                getString(R.string.error_permission_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        Dialog dialog = builder.create();
        setDialog(dialog);
        dialog.show();
    }

    /**
     * Nothing is sent while bridgeListener is null.
     */
    private void sendTag2010() {
        if (bridgeListener != null) {
            JSONObject tag2010 = new JSONObject();
            try {
                tag2010.put("TAG", 2010);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            bridgeListener.sendMessage(tag2010.toString());
        }
    }

    private void sendTag2020() {
        if (bridgeListener != null) {
            JSONObject tag2020 = new JSONObject();
            try {
                tag2020.put("TAG", 2020);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            bridgeListener.sendMessage(tag2020.toString());
        }
    }

    /**
     * Routes the URL through the 9999 case, so the host activity's type decides whether it loads
     * here or in BaseActivity.handleJsonMessage.
     */
    private void sendUrlMessage(String url) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("TAG", 9999);
            jsonObject.put("URL", url);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        handleWebMessage(jsonObject.toString(), webView);
    }

    /**
     * getResult rethrows a failed check as ApiException, and success sends pendingUrl as a 9999
     * message. RESOLUTION_REQUIRED starts the system dialog through the fragment, so its answer
     * returns as code 201; other failures, or a failure to start the dialog, leave pendingUrl
     * unloaded.
     */
    private void onLocationSettingsResult(Task<LocationSettingsResponse> task) {
        try {
            task.getResult(ApiException.class);
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("TAG", 9999);
                jsonObject.put("URL", pendingUrl);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            handleWebMessage(jsonObject.toString(), webView);
        } catch (ApiException e) {
            if (e.getStatusCode() == CommonStatusCodes.RESOLUTION_REQUIRED) {
                try {
                    Status status = e.getStatus();

                    // Passes a null fill-in intent, zero flag mask, flag values and extra flags,
                    // and no options Bundle.
                    startIntentSenderForResult(status.getResolution().getIntentSender(),
                            201, null, 0, 0, 0, null);

                } catch (IntentSender.SendIntentException | ClassCastException ex) {

                }
            }
        }
    }

    /**
     * Runs on the executor thread. syncMeasures completes first, and only then is result code 4010
     * set and the activity finished.
     */
    private void saveWelcomeDataAndFinish(WelcomeRepository repository, JSONObject jsonObject) {
        repository.syncMeasures(jsonObject);
        Intent intent = new Intent();
        intent.putExtra("FINISH_ACTIVITY_CODE", 4010);
        requireActivity().setResult(Activity.RESULT_OK, intent);
        requireActivity().finish();
    }

    /**
     * Callbacks for loader ID 1, started after a successful login.
     */
    private final LoaderManager.LoaderCallbacks<JSONObject>
            loaderCallbacks = new LoaderManager.LoaderCallbacks<JSONObject>() {
        @Override
        public Loader<JSONObject> onCreateLoader(int i, Bundle bundle) {
            return new UpdateInfoRequest(requireContext());
        }

        @Override
        public void onLoadFinished(Loader<JSONObject> loader, JSONObject data) {
            // The loader is destroyed before acting, so a later login reruns the request. A null
            // result skips the welcome check and finishes at once with code 4010.
            LoaderManager.getInstance(WebViewFragment.this).destroyLoader(loader.getId());
            if (data == null) {
                Intent intent = new Intent();
                intent.putExtra("FINISH_ACTIVITY_CODE", 4010);
                requireActivity().setResult(Activity.RESULT_OK, intent);
                requireActivity().finish();
                return;
            }

            String welcomeDate;
            try {
                // A missing update_date becomes null, and checkWelcomeDate treats null as a reason
                // to run the sync.
                welcomeDate = data.getString("update_date");
            } catch (JSONException e) {
                welcomeDate = null;
            }

            checkWelcomeDate(data, welcomeDate);
        }

        @Override
        public void onLoaderReset(Loader<JSONObject> loader) {

        }
    };
}
