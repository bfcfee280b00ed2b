/*
 * Runs as a started, sticky foreground service that watches the system clipboard and, whenever
 * plain or HTML text is copied, shows a floating overlay offering to search for that text.
 * onStartCommand first loads configuration from the starting Intent and then posts the foreground
 * notification, while onCreate registers the listener that drives handleClipChanged, readClipText
 * and showPopup in turn. The popup's yes button runs launchSearch, which builds the search URI
 * from the cleaned keyword and opens it in a browser or in the host app. The no button and touches
 * outside the popup only remove it. In all three cases a ticked checkbox in the popup stops the
 * service, and onDestroy unregisters the listener.
 */
package jp.zendelia.km.android.kmsdk;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;

public class ClipService extends Service implements View.OnTouchListener, View.OnClickListener {

    private Context context;
    private WindowManager windowManager = null;
    /**
     * Inflated once by showPopup and reused afterwards; removing it from the window keeps the
     * reference, so the checkbox can still be read after removal.
     */
    private View popupView = null;
    private ClipboardManager clipboardManager;
    private Resources resources = null;
    private PackageManager packageManager = null;
    /**
     * keyword holds the raw clip text from readClipText; showPopup derives encodedKeyword for the
     * URI path and displayKeyword for the popup text from it.
     */
    private String keyword = null, encodedKeyword = null, displayKeyword = null;
    private String packageName = "", appLabel = "";
    private String targetClassName;
    /**
     * These settings change only when the start Intent carries the matching extra, so they keep
     * their defaults (false, empty, 0 or null) or the values from an earlier start.
     */
    private boolean useBrowser = false;
    private String envUrl = "";
    private int intentFlags;
    private String activityName;
    private int iconResId;

    private Drawable appIcon;

    // 通知チャネル設定
    private String channelId = "clipService";
    private String channelName = "クリップ検索";
    int channelImportance = NotificationManager.IMPORTANCE_LOW;

    /**
     * "env_staging" searches the staging site. Any other value, including "env_product" and the
     * initial empty string, searches the product site.
     */
    private Uri buildSearchUri() {

        // Both branches append the search path and then the keyword as its own path segment, which
        // Uri.Builder percent-encodes ("red shoes" becomes "red%20shoes"), before adding one fixed
        // query parameter.
        if (TextUtils.equals("env_staging", this.envUrl)) {
            // ステージング環境
            return Uri.parse(getResources().getString(StringRes.tsite_staging_url)).buildUpon()
                    .appendPath(getResources().getString(StringRes.tsite_path_search))
                    .appendPath(encodedKeyword)
                    .appendQueryParameter(getResources().getString(StringRes.tsite_query_parameter_key),
                            getResources().getString(StringRes.tsite_query_parameter_value))
                    .build();
        } else {
            // 商用環境
            return Uri.parse(getResources().getString(StringRes.tsite_product_url)).buildUpon()
                    .appendPath(getResources().getString(StringRes.tsite_path_search))
                    .appendPath(encodedKeyword)
                    .appendQueryParameter(getResources().getString(StringRes.tsite_query_parameter_key),
                            getResources().getString(StringRes.tsite_query_parameter_value))
                    .build();
        }
    }

    private void closePopup() {
        // popupView stays referenced after removal, so the checkbox is still readable whichever of
        // these two steps runs first.
        stopListenerIfChecked();
        windowManager.removeView(popupView);
    }

    private void launchSearch() {

        windowManager.removeView(popupView);
        stopListenerIfChecked();

        final Uri uri = buildSearchUri();

        // Browser mode targets the package that findBrowserPackage reports, or a fixed fallback
        // component when it reports none. If that explicit component is not installed, the catch
        // retries with a plain implicit ACTION_VIEW intent, and only if that also fails does it
        // show a toast.
        if (useBrowser) {
            try {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
                browserIntent.setFlags(intentFlags);
                final String browserPackage = findBrowserPackage(browserIntent);
                if (!TextUtils.isEmpty(browserPackage)) {
                    browserIntent.setClassName(browserPackage, "com.android.browser.BrowserActivity");
                    startActivity(browserIntent);
                } else {
                    browserIntent.setClassName("com.android.chrome", "com.google.android.apps.chrome.Main");
                    startActivity(browserIntent);
                }
            } catch (ActivityNotFoundException e1) {
                try {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
                    browserIntent.setFlags(intentFlags);
                    startActivity(browserIntent);
                } catch (Exception e2) {
                    Toast.makeText(ClipService.this, "ブラウザの起動に失敗しました。", Toast.LENGTH_LONG).show();
                }
            }
        } else {
            // Host-app mode opens either the host package's launcher intent or, when a class name
            // was supplied, that class loaded by name in this process; if the class cannot be
            // found, the search is dropped after logging.
            Intent intent = null;
            if (TextUtils.isEmpty(targetClassName)) {
                intent = packageManager.getLaunchIntentForPackage(packageName);
            } else {
                try {
                    Class targetClass = Class.forName(targetClassName);
                    intent = new Intent(context, targetClass);
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                    return;
                }
            }
            intent.setFlags(intentFlags);
            // The receiving activity gets ACTION_WEB_SEARCH and finds the full search URL as a
            // string in EXTRA_RETURN_RESULT.
            intent.setAction(Intent.ACTION_WEB_SEARCH);
            intent.putExtra(Intent.EXTRA_RETURN_RESULT, uri.toString());
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
                Toast.makeText(ClipService.this, appLabel + resources.getString(StringRes.msg_e_0001),Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Called on every primary-clip change. Only clips that describe text/plain or text/html get
     * past the checks, and any Throwable, including the InterruptedException from readClipText's
     * sleeps, is shown to the user as a toast holding the stack trace.
     */
    private void handleClipChanged() {
        if (!clipboardManager.hasPrimaryClip()) {
            return;
        }
        final ClipData clip = clipboardManager.getPrimaryClip();
        if (!clip.getDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN) &&
                !clip.getDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_HTML)) {
            return;
        }
        try {
            readClipText(clip);
            if (TextUtils.isEmpty(keyword)) {
                return;
            }
            // オーバレイ表示の権限がない場合は何もしない
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(context)) {
                return;
            }
            showPopup();
        } catch (Throwable t) {
            Toast.makeText(ClipService.this, Log.getStackTraceString(t),Toast.LENGTH_LONG).show();
        }
    }

    /**
     * One listener instance is created with the service and passed both to add and to remove,
     * which is what lets onDestroy unregister it.
     */
    private ClipboardManager.OnPrimaryClipChangedListener clipListener = new ClipboardManager.OnPrimaryClipChangedListener() {
        @Override
        public void onPrimaryClipChanged() {
            handleClipChanged();
        }
    };

    private void stopListenerIfChecked() {
        // Requires that showPopup has already inflated popupView; every caller runs only from the
        // popup's own events.
        CheckBox stopCheckBox = popupView.findViewById(IdRes.cb_stop_listener);
        if (stopCheckBox.isChecked()) {
            context.stopService(new Intent(context, ClipService.class));
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the view ID; clicks from any other view do nothing.
        int id = v.getId();
        if (IdRes.buttonYes == id) {
            launchSearch();
        } else if (IdRes.buttonNo == id) {
            closePopup();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported, so the service can only be started.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        resources = getResources();
        clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // Registered once per service instance; repeated onStartCommand calls do not register it
        // again.
        clipboardManager.addPrimaryClipChangedListener(clipListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (clipboardManager != null) {
            clipboardManager.removePrimaryClipChangedListener(clipListener);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Also removes the foreground notification.
            stopForeground(true);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Runs on every start, including a sticky restart with a null Intent, which keeps the
        // earlier field values.
        loadFromIntent(intent, flags, startId);

        try {
            Intent notificationIntent = new Intent();
            notificationIntent.setAction(Intent.ACTION_VIEW);
            // If activityName was never supplied, building the component throws
            // NullPointerException, and the catch below stops the service without a notification.
            notificationIntent.setClassName(packageName, activityName);
            notificationIntent.putExtra("KATTEMIRU_NOTIFICATION", "KATTEMIRU_CLIPSERVICE");
            // Tapping the notification opens the configured activity in the host package, marked
            // by the extra above; request code 0 and FLAG_IMMUTABLE mean the extras cannot be
            // changed by the sender.
            PendingIntent contentIntent = PendingIntent.getActivity(
                    context,
                    0,
                    notificationIntent,
                    PendingIntent.FLAG_IMMUTABLE
            );

            // オレオ未満とオレオ以上で分岐
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
                // API 21 to 25 build without a channel; below API 21 neither branch runs, so no
                // foreground notification is posted.
                Notification notification = new Notification.Builder(this)
                        .setContentTitle(appLabel)
                        .setContentText("カッテミルコピー検索機能は有効です")
                        .setContentIntent(contentIntent)
                        .setSmallIcon(iconResId)
                        .build();
                // startId serves as the notification ID, which is positive for every start.
                startForeground(startId, notification);

            } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                // チャンネル設定
                NotificationChannel channel
                        = new NotificationChannel(
                        channelId,
                        channelName,
                        channelImportance
                );
                channel.setDescription("カッテミルコピー検索機能");

                // チャネルをシステムに登録
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // Re-registering an existing channel ID only updates its name and description; its
                // importance is fixed when the channel is first created.
                notificationManager.createNotificationChannel(channel);


                Notification notification;
                notification = new Notification.Builder(this, channelId)
                        .setContentTitle(appLabel)
                        .setContentText("カッテミルコピー検索機能は有効です")
                        .setContentIntent(contentIntent)
                        .setSmallIcon(iconResId)
                        .build();

                startForeground(startId, notification);
            }

        } catch (NullPointerException e) {
            stopSelf();
        }

        // S_STICKYかS_REDELIVER_INTENTを使用しないと、サービスが終了すると再起動されない。
        return START_STICKY;

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // ACTION_OUTSIDE arrives because the window uses FLAG_WATCH_OUTSIDE_TOUCH; returning false
        // leaves the event unconsumed.
        if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
            windowManager.removeView(popupView);
            stopListenerIfChecked();
        }
        return false;
    }

    private void loadFromIntent(Intent intent, int flags, int startId) {
        // Set before the Intent checks so that the app lookup below always has a manager.
        packageManager = context.getPackageManager();
        if (null != intent) {
            // An Intent without a package ends loading here, so the app label and icon are not
            // refreshed.
            if (TextUtils.isEmpty(intent.getPackage())) {
                return;
            }
            packageName = intent.getPackage();
            if (intent.hasExtra(Intent.EXTRA_CHOSEN_COMPONENT)) {
                useBrowser = intent.getBooleanExtra(Intent.EXTRA_CHOSEN_COMPONENT, false);
            }
            if (intent.hasExtra(Intent.EXTRA_REFERRER)) {
                targetClassName = intent.getStringExtra(Intent.EXTRA_REFERRER);
            }
            if (intent.hasExtra("EXTRA_ENV_URL")) {
                this.envUrl = intent.getStringExtra("EXTRA_ENV_URL");
            }
            if (intent.hasExtra("EXTRA_ENV_INTENTFLAGS")) {
                this.intentFlags = intent.getIntExtra("EXTRA_ENV_INTENTFLAGS", Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            if (intent.hasExtra("ActivityName")) {
                this.activityName = intent.getStringExtra("ActivityName");
            }
            if (intent.hasExtra("ResourceID")) {
                // The name-based icon lookup is only the fallback for a ResourceID extra that is
                // present but not an int.
                this.iconResId = intent.getIntExtra("ResourceID",
                        getResources().getIdentifier("kattemiru_logo", "mipmap", packageName));
            }
        }

        // オーバレイ時のロゴの設定
        try {
            // The label feeds the notification title, the toasts and the checkbox text, and the
            // app logo is preferred over its icon for the popup image. If the package is unknown
            // (for example an empty name after a restart), the previous label stays and appIcon
            // may remain null.
            ApplicationInfo info = packageManager.getApplicationInfo(packageName,
                    PackageManager.GET_UNINSTALLED_PACKAGES
                            | PackageManager.GET_SHARED_LIBRARY_FILES
                            | PackageManager.GET_META_DATA);
            appLabel = packageManager.getApplicationLabel(info).toString();
            Drawable banner = packageManager.getApplicationLogo(packageName);
            Drawable icon = packageManager.getApplicationIcon(packageName);
            this.appIcon = banner != null ? banner : icon;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    // 対象文字列が含まれなくなるまで置換を繰り返す
    private String replaceAllOccurrences(String input, String search, String replacement) {
        String s = input;
        // One replace already covers every occurrence; the loop stops only once search is gone, so
        // the replacement must not contain search or it never ends.
        while (s.contains(search)) {
            s = s.replace(search, replacement);
        }
        return s;
    }

    private void showPopup() {

        // Both limits come from integer resources and count UTF-16 chars.
        final int MAX_KEYWORD_LENGTH = resources.getInteger(IntegerRes.max_keyword_length);
        final int MAX_DISPLAY_LENGTH = resources.getInteger(IntegerRes.max_display_length);

        if (!TextUtils.isEmpty(keyword)) {
            // Line breaks and tabs become spaces, so "a\nb\tc" becomes "a b c".
            keyword = replaceAllOccurrences(keyword, "\n", " ");
            keyword = replaceAllOccurrences(keyword, "\r", " ");
            keyword = replaceAllOccurrences(keyword, "\t", " ");

            encodedKeyword = keyword;
            displayKeyword = keyword;

            // 検索用キーワードの半角括弧を全角に変換
            encodedKeyword = replaceAllOccurrences(encodedKeyword, "(", "（");
            encodedKeyword = replaceAllOccurrences(encodedKeyword, ")", "）");

            if (encodedKeyword.length() > MAX_KEYWORD_LENGTH) {
                // With a limit of 10, a 14-char keyword keeps only its first 10 chars in the URI.
                encodedKeyword = TextUtils.substring(encodedKeyword, 0, MAX_KEYWORD_LENGTH);
            }

            if (displayKeyword.length() > MAX_DISPLAY_LENGTH) {
                // The suffix is appended only when the text was cut, so a short keyword appears
                // unchanged.
                displayKeyword = TextUtils.substring(displayKeyword, 0, MAX_DISPLAY_LENGTH) + resources.getString(StringRes.label_and_others);
            }
        }

        // 画面のオーバレイ表示に対応しているAPIバージョンでウィンドウタイプを分岐
        int windowType;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            windowType = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        } else {
            windowType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }

        // Inflating once keeps the checkbox state and click listeners across popups; later calls
        // only refresh the texts.
        if (null == windowManager || null == popupView) {
            windowManager = null;
            popupView = null;
            LayoutInflater inflater = LayoutInflater.from(context);
            windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            popupView = inflater.inflate(LayoutRes.overlay_popup, null);
            AppCompatImageView imageView = popupView.findViewById(IdRes.iv_app_logo);
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                // setBackground needs API 16; a null appIcon leaves the image without a
                // background.
                imageView.setBackground(appIcon);
            }
            popupView.setOnTouchListener(this);
            popupView.findViewById(IdRes.buttonYes).setOnClickListener(this);
            popupView.findViewById(IdRes.buttonNo).setOnClickListener(this);
        }

        // Converts 280 dp to pixels with rounding: density 2.0 gives 560, and density 2.625 gives
        // 735.5, truncated to 735.
        final int popupWidthPx = (int) (280 * resources.getDisplayMetrics().density + 0.5f);
        // NOT_FOCUSABLE leaves keyboard focus with the app underneath, NOT_TOUCH_MODAL lets
        // touches outside the popup reach it, and WATCH_OUTSIDE_TOUCH still reports them to
        // onTouch.
        android.view.WindowManager.LayoutParams params = new android.view.WindowManager.LayoutParams(
                popupWidthPx,
                WindowManager.LayoutParams.WRAP_CONTENT,
                windowType,
                WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS |
                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                        WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.CENTER;

        TextView tv_keyword = popupView.findViewById(IdRes.tv_search_key_word);
        // Written on every call, so a popup that is already visible shows the newest keyword.
        tv_keyword.setText("[" + displayKeyword + "]" + resources.getString(StringRes.search_note));
        CheckBox checkBox = popupView.findViewById(IdRes.cb_stop_listener);
        checkBox.setText(resources.getString(StringRes.label_popup_checkbox_front) + appLabel + resources.getString(StringRes.label_popup_checkbox_back));

        // Adding a view that is already attached would throw, so a shown popup is left in place
        // with only its text updated.
        if (!popupView.isShown()) {
            windowManager.addView(popupView, params);
        }
    }

    /**
     * Reads item 0 of the given clip and, if that is empty or fails (for example a URI-only item
     * with null text), sleeps one second and reads the current primary clip. This happens at most
     * twice, so the calling thread can block for about two seconds.
     */
    private void readClipText(ClipData clip) throws InterruptedException {
        try {
            keyword = clip.getItemAt(0).getText().toString();
        } catch (Throwable t) {
            keyword = null;
        }
        if (TextUtils.isEmpty(keyword)) {
            Thread.sleep(1000);
            try {
                keyword = clipboardManager.getPrimaryClip().getItemAt(0).getText().toString();
            } catch (Throwable t) {
                keyword = null;
            }
        }
        if (TextUtils.isEmpty(keyword)) {
            Thread.sleep(1000);
            try {
                keyword = clipboardManager.getPrimaryClip().getItemAt(0).getText().toString();
            } catch (Throwable t) {
                keyword = null;
            }
        }
    }

    /**
     * On API 21 and 22 this asks for the default handler of a bare http URI; on other versions it
     * resolves the search intent itself. It rejects "android" (no single default) and the stock
     * browser package, so a null result sends launchSearch to its fallback component.
     */
    private String findBrowserPackage(Intent sendIntent) {
        String browserPackageName = null;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // android 5.0～5.1の場合はhttpを扱う既定のアクティビティを参照
            Intent httpIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://"));
            ResolveInfo resolveInfo = getPackageManager()
                    .resolveActivity(httpIntent, PackageManager.MATCH_DEFAULT_ONLY);
            if (resolveInfo != null && resolveInfo.activityInfo != null && resolveInfo.activityInfo.packageName != null
                    && !TextUtils.isEmpty(resolveInfo.activityInfo.packageName)) {
                browserPackageName = resolveInfo.activityInfo.packageName;
            }
        } else {
            ResolveInfo resolveInfo = packageManager.resolveActivity(sendIntent, PackageManager.MATCH_DEFAULT_ONLY);
            if (null != resolveInfo) {
                if (null != resolveInfo.activityInfo && null != resolveInfo.activityInfo.packageName
                        && !TextUtils.equals("android", resolveInfo.activityInfo.packageName) // androidの場合ブラウザ起動ではない
                        && !TextUtils.equals("com.android.browser", resolveInfo.activityInfo.packageName)) {
                    browserPackageName = resolveInfo.activityInfo.packageName;
                }
            }
        }
        return browserPackageName;
    }
}
