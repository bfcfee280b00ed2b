/*
 * Static helpers around TLSC push registration, alarm scheduling, URL allow-listing, deletion of
 * saved images and cookies, and timestamp formatting. registerPushMember checks PPSDKManager for a
 * member id and cancels the pending TLSC alarm once one exists, and retryTlsc repeats that check
 * and falls back to a broadcast. scheduleTlsc and cancelTlscAlarm build the same kind of
 * PendingIntent for SetTlscValueService, so a cancel reaches an alarm only with the same request
 * code. Timestamps use the fixed yyyyMMddHHmmss form, which isTimestampExpired compares
 * numerically.
 */
package app.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.CookieManager;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import jp.co.welsalor.tapps.R;
import jp.co.welsalor.tapps.receiver.TAPPSReceiver;
import jp.co.welsalor.tapps.service.SetTlscValueService;
import jp.co.evvetro.ppsdk.core.PPSDKManager;

public abstract class TlscUtil {

    /**
     * Obtains a PendingIntent for SetTlscValueService with the given request code and flags,
     * cancels it, and removes any alarm registered under it.
     */
    public static void cancelTlscAlarm(Context context, int requestCode, int flag) {
        Intent intent = new Intent(context, SetTlscValueService.class);
        PendingIntent pIntent = PendingIntent.getService(context, requestCode, intent, flag);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        pIntent.cancel();
        alarmManager.cancel(pIntent);
    }

    /**
     * Returns true once PPSDKManager holds a non-empty push member id and then cancels the TLSC
     * alarm; a null or empty id returns false and leaves the alarm in place.
     */
    public static boolean registerPushMember(Context context) {
        String memberId = PPSDKManager.sharedManager(context).getPushMemberId();
        if (memberId == null || memberId.isEmpty()) {
            return false;
        } else {
            new StringBuilder().append("TLSC取得成功:").append(PPSDKManager.sharedManager(context).getPushMemberId());
            // The cancel reaches only an alarm that was scheduled with request code 0 for the same
            // service intent.
            cancelTlscAlarm(context, 0, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            return true;
        }
    }

    /**
     * Removes every cookie in the WebView cookie store asynchronously, with no callback for
     * completion.
     */
    public static void clearCookies() {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookies(null);
    }

    /**
     * Deletes the images the app saved: each matching MediaStore row has its file deleted and its
     * row removed, and then the app's external-files image folder is deleted recursively. If that
     * folder is missing, the method returns before querying MediaStore at all.
     */
    public static void deleteVPointImages(Context context) {
        Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String[] projection = {"_id", "_display_name", "_data"};
        File externalFilesDir = context.getExternalFilesDir("V-POINT");
        if (externalFilesDir == null || !externalFilesDir.exists()) {
            return;
        }
        String absolutePath = externalFilesDir.getAbsolutePath();
        // Before Android Q, rows are matched by absolute path prefix; for example, <external
        // files>/<folder>/% matches every file beneath the folder.
        String selectionArg = absolutePath + "/%";
        String selection = "_data LIKE ?";
        // From Android Q, the primary external volume is queried instead, and rows are matched by
        // relative_path against a same-named subfolder of the shared Pictures directory.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            uri = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
            selectionArg = Environment.DIRECTORY_PICTURES + "/V-POINT/";
            selection = "relative_path=?";
        }
        // A null cursor skips the per-row deletes, but the folder is still removed below.
        Cursor query = context.getContentResolver().query(uri, projection, selection, new String[]{selectionArg}, null);
        if (query != null) {
            StringBuilder sb = new StringBuilder();
            sb.append("Cursor count = ");
            sb.append(query.getCount());
            while (query.moveToNext()) {
                String displayName = query.getString(query.getColumnIndexOrThrow("_display_name"));
                new StringBuilder().append("Name = ").append(displayName);
                String path = query.getString(query.getColumnIndexOrThrow("_data"));
                new StringBuilder().append("Data = ").append(path);
                File file = new File(path);
                file.delete();
                // The row is deleted by its stored path on the same uri used for the query,
                // whether or not the file delete above succeeded.
                int delete = context.getContentResolver().delete(uri, "_data=?", new String[]{path});
                new StringBuilder().append("File delete count = ").append(delete);
            }
            query.close();
        }
        // This runs after the cursor is closed, and also when the query returned null.
        recursiveDelete(externalFilesDir);
    }

    /**
     * Returns the epoch milliseconds of the next local-time occurrence of hour:minute:second,
     * today if that time is still ahead and otherwise tomorrow.
     */
    public static long computeScheduleTime(int hour, int minute, int second) {

        // Only hour, minute and second are overwritten, so the milliseconds of the current moment
        // stay in the result.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);

        StringBuilder sb = new StringBuilder();
        sb.append("指定時間/");
        sb.append(calendar.get(Calendar.AM_PM));
        sb.append("→0:AM,1:PM/");
        sb.append(calendar.get(Calendar.HOUR));
        sb.append("時/");
        sb.append(calendar.get(Calendar.MINUTE));
        sb.append("分/");
        sb.append(calendar.get(Calendar.SECOND));
        sb.append("秒");

        Calendar now = Calendar.getInstance();
        StringBuilder sb2 = new StringBuilder();
        sb2.append("現在日時");
        sb2.append(calendar.get(Calendar.YEAR));
        sb2.append("年/");
        sb2.append(now.get(Calendar.MONTH) + 1);
        sb2.append("月/");
        sb2.append(now.get(Calendar.DATE));
        sb2.append("日/");
        sb2.append(now.get(Calendar.AM_PM));
        sb2.append("→0:AM,1:PM/");
        sb2.append(now.get(Calendar.HOUR));
        sb2.append("時/");
        sb2.append(now.get(Calendar.MINUTE));
        sb2.append("分/");
        sb2.append(now.get(Calendar.SECOND));
        sb2.append("秒");

        long millis = calendar.getTimeInMillis();
        long nowMillis = now.getTimeInMillis();
        // Equal counts as already passed; for example, at 10:00:05 a request for 10:00:00 gives
        // tomorrow at 10:00:00, while 10:00:10 stays today.
        if (millis <= nowMillis) {
            // Calendar.add on DATE keeps the wall-clock time across a daylight-saving change
            // rather than adding a fixed 24 hours.
            calendar.add(Calendar.DATE, 1);
            millis = calendar.getTimeInMillis();
        }
        StringBuilder sb3 = new StringBuilder();
        sb3.append("実行開始予定日時");
        sb3.append(calendar.get(Calendar.YEAR));
        sb3.append("年/");
        sb3.append(calendar.get(Calendar.MONTH) + 1);
        sb3.append("月/");
        sb3.append(calendar.get(Calendar.DATE));
        sb3.append("日/");
        sb3.append(calendar.get(Calendar.AM_PM));
        sb3.append("→0:AM,1:PM/");
        sb3.append(calendar.get(Calendar.HOUR));
        sb3.append("時/");
        sb3.append(calendar.get(Calendar.MINUTE));
        sb3.append("分/");
        sb3.append(calendar.get(Calendar.SECOND));
        sb3.append("秒");
        return millis;
    }

    /**
     * Current date as yyyyMMdd in the default time zone.
     */
    public static String todayDate() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        return simpleDateFormat.format(new Date());
    }

    /**
     * Fourteen-digit timestamp in 24-hour form, which is the input format isTimestampExpired
     * expects.
     */
    public static String currentTimestamp() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
        return simpleDateFormat.format(new Date());
    }

    /**
     * Rebuilds a hierarchical URI with every query parameter except boot_template, keeping the
     * scheme, authority, path and fragment; opaque URIs such as mailto: are returned unchanged.
     */
    public static String stripBootTemplate(Uri uri) {
        if (uri.isOpaque()) {
            return uri.toString();
        }
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(uri.getScheme());
        builder.encodedAuthority(uri.getAuthority());
        builder.path(uri.getPath());
        // Each name is visited once and getQueryParameter returns only its first value, so
        // ?a=1&a=2&boot_template=x becomes ?a=1. Values are decoded and then re-encoded, so the
        // percent-encoding can differ from the input, which matters for the exact string match in
        // isAllowedUrl.
        Iterator<String> it = uri.getQueryParameterNames().iterator();
        while (it.hasNext()) {
            String name = it.next();
            if (!"boot_template".equals(name)) {
                builder.appendQueryParameter(name, uri.getQueryParameter(name));
            }
        }
        builder.fragment(uri.getFragment());
        String url = builder.build().toString();
        new StringBuilder().append("url:").append(url);
        return url;
    }

    /**
     * Returns the installed versionName, or an empty string if the package lookup fails.
     */
    public static String getAppVersion(Context context) {
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo;
        try {
            packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException nnf) {
            return "";
        }
    }

    /**
     * Returns true when the yyyyMMddHHmmss timestamp is older than now minus the configured
     * timeout in minutes. Numeric comparison orders correctly because the fields are fixed-width
     * and run from year down to second. For example, with a 30-minute timeout at 12:00:00, a stamp
     * from 11:29:59 is expired and one from 11:30:00 is not. A null or non-numeric timestamp
     * throws NumberFormatException.
     */
    public static boolean isTimestampExpired(
            String timestamp, Context context) {
        Resources res = context.getResources();
        int minutes = res.getInteger(R.integer.tapps_authentication_timeout_under);
        DateFormat sdf =
                new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MINUTE, minutes * -1);
        String minutesAgo = sdf.format(cal.getTime());
        new StringBuilder().append("認証時間=").append(timestamp);
        new StringBuilder().append(minutes).append("分前=").append(minutesAgo);
        return Long.parseLong(timestamp) < Long.parseLong(minutesAgo);
    }

    /**
     * Allows a URL when it begins with the http or https origin of an allowed domain, or begins
     * with an allowed tel prefix, or equals an allow-listed URL exactly after boot_template is
     * removed. The checks run in that order and stop at the first match.
     */
    public static boolean isAllowedUrl(String url, Context context) {
        Resources res = context.getResources();
        String[] domains = res.getStringArray(R.array.valid_domain);
        for (String domain : domains) {
            if (startsWithOrigin(url, "http://" + domain) || startsWithOrigin(url, "https://" + domain)) {
                return true;
            }
        }
        String[] tels = res.getStringArray(R.array.valid_tel);
        for (String tel : tels) {
            // indexOf == 0 is a plain prefix test, with none of the boundary rules the domain
            // checks apply.
            if (url.indexOf(tel) == 0) {
                return true;
            }
        }
        String[] urls = res.getStringArray(R.array.url_valid_list);
        String strippedUrl = stripBootTemplate(Uri.parse(url));
        for (String validUrl : urls) {
            if (strippedUrl.equals(validUrl)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Applies the same origin test as isAllowedUrl to a separate domain list, and returns true
     * when the URL belongs to one of those domains.
     */
    public static boolean isExcludedUrl(String url, Context context) {
        Resources res = context.getResources();
        String[] domains = res.getStringArray(R.array.url_evvetro_jp_list);
        for (String domain : domains) {
            if (startsWithOrigin(url, "http://" + domain) || startsWithOrigin(url, "https://" + domain)) {
                return true;
            }
        }
        return false;
    }

    private static boolean startsWithOrigin(String url, String origin) {
        if (!url.startsWith(origin)) {
            return false;
        }
        // An origin ending in a slash already marks the boundary, so nothing more is checked.
        if (origin.endsWith("/")) {
            return true;
        }
        int i = origin.length();
        if (i < url.length() && url.charAt(i) == ':') {
            i++;
            while (i < url.length() && Character.isDigit(url.charAt(i))) {
                i++;
            }
        }
        if (i == url.length()) {
            return true;
        }
        char c = url.charAt(i);
        // After the host and port, only the start of a path, query or fragment may follow.
        return c == '/' || c == '?' || c == '#';
    }

    /**
     * Children are deleted before their directory, because File.delete fails on a non-empty
     * directory.
     */
    private static void recursiveDelete(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        if (file.isDirectory()) {
            for (File child : file.listFiles()) {
                recursiveDelete(child);
            }
        }
        boolean delete = file.delete();
        StringBuilder sb = new StringBuilder();
        sb.append("recursiveDeleteFile() delete result = ");
        sb.append(delete);
    }

    /**
     * Sets the member id on PPSDKManager and checks registration up to three times, for retry
     * values 1 to 3, returning true on the first success. With an empty id, or after three
     * failures, it broadcasts the RETRY_TLSC action to TAPPSReceiver and returns false.
     */
    public static boolean retryTlsc(Context context, String memberId) {
        if (!memberId.isEmpty()) {
            for (int retry = 1; retry < 4; retry++) {
                new StringBuilder().append("TLSC連携リトライ").append(retry).append("回目");
                PPSDKManager.sharedManager(context).setPushMemberId(memberId);
                if (registerPushMember(context)) {
                    return true;
                }
            }
        }
        Intent intent = new Intent(context, TAPPSReceiver.class);
        intent.setAction("jp.co.welsalor.tapps.util.RETRY_TLSC");
        context.sendBroadcast(intent);
        return false;
    }

    /**
     * Registers a one-shot RTC alarm that starts SetTlscValueService at a wall-clock time, such as
     * the result of computeScheduleTime. RTC does not wake the device, and the AllowWhileIdle
     * variants let the alarm fire during idle.
     */
    public static void scheduleTlsc(Context context, long timeInMillis, int requestCode, int flag) {
        Intent intent = new Intent(context, SetTlscValueService.class);
        PendingIntent pIntent = PendingIntent.getService(context, requestCode, intent, flag);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // From Android S, exact alarms need a separate permission. Without it, an inexact alarm
        // that may fire later is used, which avoids the SecurityException an exact alarm would
        // throw.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC, timeInMillis, pIntent);
        } else {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC, timeInMillis, pIntent);
        }
    }

}
