/*
 * Keeps welcome measures from a server JSON payload in a Room database, records which ones were
 * shown in a history table, and picks one measure to display for a navi value. syncMeasures wipes
 * and refills the measure table, clears history and saves the payload's update date.
 * getLatestMeasure and getMeasureToShow read through MeasureDao. getMeasureToShow also keeps
 * per-category first-shown stamps in the default SharedPreferences. markShown and recordShown add
 * history rows. The Room builder sets no main-thread allowance, so Room expects these DAO calls
 * off the main thread.
 */
package app.welcome;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.database.sqlite.SQLiteConstraintException;
import android.text.TextUtils;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import androidx.room.Room;

import jp.co.welsalor.tapps.database.AppDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;


public class WelcomeRepository {
    /**
     * Each WelcomeRepository instance builds its own Room database object over this one file.
     */
    private static final String DATABASE_NAME = "tapps.db";
    /**
     * JSON keys read by syncMeasures: KEY_INFO and KEY_UPDATE_DATE sit at the top level of the
     * payload, and the rest are read from each entry of the info array.
     */
    private static final String KEY_INFO = "info";
    private static final String KEY_MEASURE_ID = "measures_id";
    private static final String KEY_MEASURE_TYPE = "type";
    private static final String KEY_MEASURE_CATEGORY = "category";
    private static final String KEY_MEASURE_TITLE = "title";
    private static final String KEY_MESSAGE = "message";
    private static final String KEY_NAVI = "navi";
    private static final String KEY_MEASURE_WELCOME_TIME = "welcome_time";
    private static final String KEY_MEASURE_START = "start";
    private static final String KEY_MEASURE_END = "end";
    private static final String KEY_MEASURE_PRIORITY = "priority";
    private static final String KEY_MEASURE_DESIGN_URL = "design_url";
    private static final String KEY_MEASURE_DETAIL_URL_1 = "detail_url1";
    private static final String KEY_MEASURE_DETAIL_URL_2 = "detail_url2";
    private static final String KEY_UPDATE_DATE = "update_date";
    /**
     * Keys in the default SharedPreferences; FIRST_T_LOGIN_DATE is only read here, to choose the
     * query in markShown.
     */
    private static final String WELCOME_LAST_DATE = "WELCOME_LAST_DATE";
    private static final String WELCOME_LOTTO_DATE = "WELCOME_LOTTO_DATE";
    private static final String WELCOME_COUPON_DATE = "WELCOME_COUPON_DATE";
    private static final String FIRST_T_LOGIN_DATE = "FIRST_T_LOGIN_DATE";

    private final Context context;
    private final AppDatabase database;
    private final MeasureDao measureDao;
    private final HistoryDao historyDao;

    /**
     * The context is kept for SharedPreferences access in the sync, selection and marking methods.
     */
    public WelcomeRepository(Context context) {
        database = Room.databaseBuilder(context, AppDatabase.class, DATABASE_NAME)
                .build();
        measureDao = database.measureDao();
        historyDao = database.historyDao();
        this.context = context;
    }

    /**
     * Wraps the fields into a MeasureEntry. A constraint failure from the insert propagates to the
     * catch in syncMeasures, which ends the whole loop.
     */
    private void insertMeasure(
            final String measureId,
            final String measureType,
            final String measureCategory,
            final String measureTitle,
            final String message,
            final int navi,
            final String welcomeTime,
            final String startDate,
            final String endDate,
            final Integer priority,
            final String designUrl,
            final String detailUrl1,
            final String detailUrl2) {
        MeasureEntry measure = new MeasureEntry(measureId,
                measureType,
                measureCategory,
                measureTitle,
                message,
                navi,
                welcomeTime,
                startDate,
                endDate,
                priority,
                designUrl,
                detailUrl1,
                detailUrl2);
        measureDao.insert(measure);
    }

    /**
     * A constraint violation, such as one a repeated insert may raise, is logged and swallowed, so
     * callers never see it.
     */
    public void recordShown(String measureId) {
        HistoryEntry history = new HistoryEntry(measureId);
        try {
            historyDao.insert(history);
        } catch (SQLiteConstraintException e) {
            e.printStackTrace();
        }
    }

    /**
     * The exceptions are caught inside run, so runInTransaction still completes normally. A
     * failure midway keeps the rows written so far and skips the history wipe and the date update.
     */
    public void syncMeasures(JSONObject measures) {
        database.runInTransaction(new Runnable() {
            @Override
            public void run() {
                try {
                    measureDao.deleteAll();
                    // A payload without info throws here, after deleteAll, so the measure table is
                    // left empty.
                    JSONArray measuresJson = measures.getJSONArray(KEY_INFO);
                    for (int i = 0; i < measuresJson.length(); i++) {
                        JSONObject jsonObject = measuresJson.getJSONObject(i);
                        // An entry missing a required key is skipped; later entries are still
                        // inserted.
                        if (!jsonObject.has(KEY_MEASURE_ID)) continue;
                        String measureId = jsonObject.getString(KEY_MEASURE_ID);
                        if (!jsonObject.has(KEY_MEASURE_TYPE)) continue;
                        String measureType = jsonObject.getString(KEY_MEASURE_TYPE);
                        if (!jsonObject.has(KEY_MEASURE_CATEGORY)) continue;
                        String measureCategory = jsonObject.getString(KEY_MEASURE_CATEGORY);
                        // Optional fields become null when absent, while a missing id, type,
                        // category, navi, start or end drops the entry.
                        String measureTitle = jsonObject.has(KEY_MEASURE_TITLE) ? jsonObject.getString(KEY_MEASURE_TITLE) : null;
                        String message = jsonObject.has(KEY_MESSAGE) ? jsonObject.getString(KEY_MESSAGE) : null;
                        if (!jsonObject.has(KEY_NAVI)) continue;
                        int navi = jsonObject.getInt(KEY_NAVI);
                        String welcomeTime = jsonObject.has(KEY_MEASURE_WELCOME_TIME) ? jsonObject.getString(KEY_MEASURE_WELCOME_TIME) : null;
                        if (!jsonObject.has(KEY_MEASURE_START)) continue;
                        String startDate = jsonObject.getString(KEY_MEASURE_START);
                        if (!jsonObject.has(KEY_MEASURE_END)) continue;
                        String endDate = jsonObject.getString(KEY_MEASURE_END);
                        Integer priority = jsonObject.has(KEY_MEASURE_PRIORITY) ? jsonObject.getInt(KEY_MEASURE_PRIORITY) : null;
                        String designUrl = jsonObject.has(KEY_MEASURE_DESIGN_URL) ? jsonObject.getString(KEY_MEASURE_DESIGN_URL) : null;
                        String detailUrl1 = jsonObject.has(KEY_MEASURE_DETAIL_URL_1) ? jsonObject.getString(KEY_MEASURE_DETAIL_URL_1) : null;
                        String detailUrl2 = jsonObject.has(KEY_MEASURE_DETAIL_URL_2) ? jsonObject.getString(KEY_MEASURE_DETAIL_URL_2) : null;
                        insertMeasure(measureId,
                                measureType,
                                measureCategory,
                                measureTitle,
                                message,
                                navi,
                                welcomeTime,
                                startDate,
                                endDate,
                                priority,
                                designUrl,
                                detailUrl1,
                                detailUrl2);
                    }
                    // History is cleared only after every entry is processed, so shown records
                    // reset with each completed sync.
                    historyDao.deleteAll();
                    final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                    // A missing update_date throws after the inserts and the history wipe, so the
                    // stored date keeps its old value.
                    editor.putString(WELCOME_LAST_DATE, measures.getString(KEY_UPDATE_DATE));
                    editor.apply();
                } catch (JSONException | SQLiteConstraintException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Passes navi and the current minute, formatted as yyyy-MM-dd HH:mm, to findLatest. Returns
     * the first row, or null when the list is empty or the query raised a constraint error.
     */
    public Measure getLatestMeasure(int navi) {
        LocalDateTime now = LocalDateTime.now();
        String nowDate = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").format(now);
        List<Measure> measure = null;
        try {
            measure = measureDao.findLatest(navi, nowDate);
        } catch (SQLiteConstraintException e) {
            e.printStackTrace();
            return null;
        }
        if (!measure.isEmpty()) {
            return measure.get(0);
        }
        return null;
    }

    // returns the first measure while its welcome_time window (in hours) is still open; a measure
    // without welcome_time has no window to close
    public Measure getMeasureToShow(String date, int navi) {
        // Only the first row from findMeasureToShow is ever considered; later rows are never
        // returned even when the first one's window has closed.
        List<Measure> measures = null;
        try {
            measures = measureDao.findMeasureToShow(date, navi);
        } catch (SQLiteConstraintException e) {
            e.printStackTrace();
            return null;
        }
        LocalDateTime now = LocalDateTime.now();
        DateTimeFormatter pattern = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
        String formattedDate = now.format(pattern);
        // The editor is used only to write the first-shown stamps for type "1" measures.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        if (measures.size() != 0) {
            if (TextUtils.equals(measures.get(0).getType(), "0")) {
                // The date argument, not the measure, supplies the window start here, so it must
                // be a "yyyy-MM-dd HH:mm" string. For example, a start of 10:00 with welcome_time
                // "3" keeps the measure until 13:00, inclusive.
                if (measures.get(0).getWelcomeTime() == null) return measures.get(0);
                // welcome_time must be a whole number of hours; a non-numeric value throws
                // NumberFormatException out of this method.
                LocalDateTime controlDate = LocalDateTime.parse(date, pattern).plusHours(Long.parseLong(measures.get(0).getWelcomeTime()));
                if (controlDate.isAfter(now) || controlDate.isEqual(now)) {
                    return measures.get(0);
                }
            }
            else if (TextUtils.equals(measures.get(0).getType(), "1")) {
                // For category "0", the first call stores the current minute in WELCOME_LOTTO_DATE
                // and returns the measure at once. Later calls measure the window from that stamp.
                // For example, a stamp of 09:30 with welcome_time "2" keeps the measure through
                // 11:30 and gives null afterwards.
                if (TextUtils.equals(measures.get(0).getCategory(), "0")) {
                    String lottoPref = pref.getString(WELCOME_LOTTO_DATE, null);
                    // TextUtils.isEmpty treats a missing stamp (null) and an empty string alike,
                    // so either restarts the window.
                    if (TextUtils.isEmpty(lottoPref)) {
                        editor.putString(WELCOME_LOTTO_DATE, formattedDate);
                        editor.apply();
                        return measures.get(0);
                    }
                    if (measures.get(0).getWelcomeTime() == null) return measures.get(0);
                    // This class never clears the stamp, so once the window closes this branch
                    // keeps returning null.
                    LocalDateTime controlDate = LocalDateTime.parse(lottoPref, pattern).plusHours(Long.parseLong(measures.get(0).getWelcomeTime()));
                    if (controlDate.isAfter(now) || controlDate.isEqual(now)) {
                        return measures.get(0);
                    }
                }
                else if (TextUtils.equals(measures.get(0).getCategory(), "1")) {
                    // Category "1" follows the same rule under its own key, so its window runs
                    // apart from the category "0" window.
                    String couponPref = pref.getString(WELCOME_COUPON_DATE, null);
                    if (TextUtils.isEmpty(couponPref)) {
                        editor.putString(WELCOME_COUPON_DATE, formattedDate);
                        editor.apply();
                        return measures.get(0);
                    }
                    if (measures.get(0).getWelcomeTime() == null) return measures.get(0);
                    LocalDateTime controlDate = LocalDateTime.parse(couponPref, pattern).plusHours(Long.parseLong(measures.get(0).getWelcomeTime()));
                    if (controlDate.isAfter(now) || controlDate.isEqual(now)) {
                        return measures.get(0);
                    }
                }
            }
        }
        // Reached for an empty result, a type or category other than "0"/"1", or a closed window.
        return null;
    }

    /**
     * Uses findFirstLogin with the firstLogin argument only when a FIRST_T_LOGIN_DATE preference
     * exists; otherwise it uses findMeasure and ignores firstLogin.
     */
    public void markShown(String firstLogin, int navi, String type) {
        try {
            List<HistoryEntry> measures = null;
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            if (pref.getString(FIRST_T_LOGIN_DATE, null) != null) {
                measures = measureDao.findFirstLogin(firstLogin, navi, type);
            }
            else{
                measures = measureDao.findMeasure(navi, type);
            }
            // Only the first HistoryEntry returned is inserted; an empty result records nothing,
            // and constraint failures are logged and swallowed.
            if (measures.size() != 0) {
                historyDao.insert(measures.get(0));
            }
        } catch (SQLiteConstraintException e) {
            e.printStackTrace();
        }
    }
}
