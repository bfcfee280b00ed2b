/*
 * Keeps logger settings in three string tables read and written through CfgTables (sys switches,
 * cfg values and lazily loaded userdata), plus a per-instance fallback table built from
 * LoggerSettings and built-in interval defaults. getManager hands out one shared instance under
 * SYNC_OBJ. It rebuilds that instance, after clearing stored sys keys, whenever SysInitFlag asks
 * for initialization or reading that flag fails. Getters look in the sys or cfg table first, and
 * most fall back to the fallback table. Each setter updates the in-memory table and then saves the
 * same key and string to storage, and every accessor locks SYNC_OBJ, which also guards the static
 * tables.
 */
package jp.evvetro.android.logger;

import android.annotation.SuppressLint;
import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public final class PPLoggerCfgManager {
    public static final String TYPE_USERDATA = "userdata";
    private static final String TYPE_SYS = "sys";
    private static final String TYPE_CFG = "cfg";
    private static final String KEY_POINT_MODE = "point_mode";
    private static final String KEY_AREA_UPDATE = "area_update";
    private static final String KEY_APP_AUTH_KEY = "app_auth_key";
    public static final String KEY_OPTIN_DISPLAY_FLAG = "optin_flag";
    public static final String KEY_LOGGER_ENABLE = "logger_enable";
    public static final String KEY_OPTIN = "optin";
    /**
     * Setters store only these two strings for booleans, and getters compare with equals, so
     * stored text such as "TRUE" reads as false.
     */
    public static final String VALUE_TRUE = "true";
    public static final String VALUE_FALSE = "false";

    /**
     * Double-brace initialization makes an anonymous HashMap subclass, hence the serialVersionUID.
     * loadDefaultCfgFile passes each value to Long.valueOf as the default for its key, so a
     * non-numeric value here would throw out of the constructor.
     */
    private static final HashMap<String, String> DEFAULT_INTERVAL_HASH = new HashMap<String, String>() {
        private static final long serialVersionUID = 6103509116585902018L;

        {
            put("vl_user_interval", "1440");
            put("delete_cache_log_interval", "180");
            put("cache_log_interval", "43200");
            put("send_log_interval", "180");
            put("vl_area_interval", "15");
            put("send_log_task_interval", "1440");
        }
    };
    /**
     * Both are static and shared by all instances. Every new manager replaces both with fresh maps
     * from CfgTables, so an older instance still held by a caller reads and writes the newest
     * tables.
     */
    private static HashMap<String, String> sCfgHash;
    private static HashMap<String, String> sSysHash;
    /**
     * The singleton keeps the Context it was last given; this annotation suppresses the lint
     * warning about that.
     */
    @SuppressLint("StaticFieldLeak")
    private static PPLoggerCfgManager sManager;
    /**
     * Guards sManager and the static tables. getManager calls resetSysValue, which takes this lock
     * again, and Java's reentrant monitors allow that.
     */
    private static final Object SYNC_OBJ = new Object();
    /**
     * Overwritten with the caller's context on each getManager call that reuses the instance.
     */
    private Context mContext;
    private HashMap<String, String> mDefaultCfgHash;
    /**
     * Null until the first getUserData or getUserDataHash call, and not reloaded after that for
     * this instance.
     */
    private HashMap<String, String> mUserdataHash;

    private PPLoggerCfgManager(Context context) {
        mContext = context;
        updateHash();
    }

    /**
     * Throws IllegalArgumentException for the first missing permission. The map must hold a
     * "vl_area" entry, or unboxing its Boolean throws NullPointerException. The one caller,
     * updateDataSource, ignores whatever is thrown, so nothing here stops setup.
     */
    private static void checkPermissions(Context context, HashMap<String, Boolean> map) {
        if (!PermissionCheck.isGranted(context, "android.permission.INTERNET")) {
            throw new IllegalArgumentException("Permission INTERNET is not granted");
        }
        if (!PermissionCheck.isGranted(context, "android.permission.RECEIVE_BOOT_COMPLETED")) {
            throw new IllegalArgumentException("Permission PERMISSION_RECEIVE_BOOT_COMPLETED is not granted");
        }
        // Either location permission is enough, and this check applies only when "vl_area" is
        // switched on.
        if (map.get("vl_area") &&
                !PermissionCheck.isGranted(context, "android.permission.ACCESS_COARSE_LOCATION") &&
                !PermissionCheck.isGranted(context, "android.permission.ACCESS_FINE_LOCATION")) {
            throw new IllegalArgumentException("Permission PERMISSION_ACCESS_COARSE_LOCATION or PERMISSION_ACCESS_FINE_LOCATION is not granted");
        }
    }

    /**
     * Loads a Properties file from the app's assets at filePath. Any failure, including a missing
     * asset, is swallowed, so the result may be empty or hold only what was read before the error.
     * Once opened, the stream is closed in the finally block.
     */
    public static Properties getCfgFileContents(Context context, String filePath) {
        InputStream inputStream = null;
        Properties properties = new Properties();
        try {
            inputStream = context.getResources().getAssets().open(filePath);
            properties.load(inputStream);
        } catch (IOException ignored) {
        } catch (Exception ignored) {
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ignored) {
                }
            }
        }
        return properties;
    }

    public static PPLoggerCfgManager getManager(Context context) {
        synchronized (SYNC_OBJ) {
            // Defaults to true, so a failure to build or read SysInitFlag leads to a full rebuild
            // rather than reuse.
            boolean shouldInit = true;
            try {
                jp.evvetro.android.logger.g.a.SysInitFlag initFlag = new jp.evvetro.android.logger.g.a.SysInitFlag(context);
                shouldInit = initFlag.isInitNeeded();
            } catch (Exception ignored) {
            }
            if (shouldInit) {
                // Removes each stored sys key. Only if every removal reports true does it clear
                // the init flag, so that later calls take the reuse path.
                resetSysValue(context);
                if (sSysHash != null && sSysHash.size() > 0) {
                    sSysHash.clear();
                }
                if (sCfgHash != null && sCfgHash.size() > 0) {
                    sCfgHash.clear();
                }
                sManager = new PPLoggerCfgManager(context);
            } else if (sCfgHash == null || sSysHash == null) {
                sManager = new PPLoggerCfgManager(context);
            }
            // sManager can be null here after releaseManager even while the tables are still
            // loaded. A reused instance is switched to the newest context.
            if (sManager == null) {
                sManager = new PPLoggerCfgManager(context);
            } else {
                sManager.mContext = context;
            }
            return sManager;
        }
    }

    /**
     * Builds the fallback table. Each key of SysKeys.ALL maps to "true" or "false" from its per-key
     * result. Each interval key stores the long returned for it, with its default passed in.
     * area_update stores the result of LoggerSettings.isAreaUpdateEnabled.
     */
    private static HashMap<String, String> loadDefaultCfgFile(Context context) {
        HashMap<String, String> hash = new HashMap<>();
        HashMap<String, Boolean> appSwitches = new HashMap<>();
        for (String key : jp.evvetro.android.constants.SysKeys.ALL) {
            boolean permit = jp.evvetro.android.j.a.LoggerSettings.getBoolean(context, key);
            appSwitches.put(key, permit);
        }
        try {
            // Each sys key is written as "true" or "false" from its LoggerSettings value, whatever
            // the permission check finds.
            updateDataSource(context, appSwitches, hash);
        } catch (Exception ignored) {
        }
        for (Map.Entry<String, String> item : DEFAULT_INTERVAL_HASH.entrySet()) {
            // getCfgInterval reads this string back with Integer.parseInt. The default "43200"
            // fits an int, but a LoggerSettings value above 2147483647 would make getCfgInterval
            // return 0.
            hash.put(item.getKey(), String.valueOf(jp.evvetro.android.j.a.LoggerSettings.getLong(context, item.getKey(), Long.valueOf(item.getValue()).longValue())));
        }
        // Written last, so this value replaces any same-named key written by the loops above.
        hash.put(KEY_AREA_UPDATE, String.valueOf(jp.evvetro.android.j.a.LoggerSettings.isAreaUpdateEnabled(context)));
        return hash;
    }

    /**
     * Drops only the instance; the static tables stay. The next getManager builds a new instance,
     * and its constructor reloads them from CfgTables.
     */
    public static void releaseManager() {
        synchronized (SYNC_OBJ) {
            sManager = null;
        }
    }

    /**
     * SysInitFlag.setInitNeeded(false) runs only when the check is true for every key in SysKeys.ALL.
     * If SysKeys.ALL is empty, count 0 equals length 0, so it still runs.
     */
    public static void resetSysValue(Context context) {
        synchronized (SYNC_OBJ) {
            int count = 0;
            for (String key : jp.evvetro.android.constants.SysKeys.ALL) {
                // A key counts only when removeSysKey returns true. For example, with three keys
                // and two true results the init flag is left as it is.
                boolean isSet = jp.evvetro.android.logger.c.CfgTables.removeSysKey(context, key);
                if (isSet) {
                    count++;
                }
            }
            if (count == jp.evvetro.android.constants.SysKeys.ALL.length) {
                try {
                    jp.evvetro.android.logger.g.a.SysInitFlag initFlag = new jp.evvetro.android.logger.g.a.SysInitFlag(context);
                    initFlag.setInitNeeded(false);
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Copies each sys switch into the table as "true" or "false". Permission failures are
     * swallowed and never change the stored values. Each key looked up here was put into the
     * switch map by loadDefaultCfgFile from the same SysKeys.ALL, so unboxing finds a value.
     */
    private static void updateDataSource(Context context, HashMap<String, Boolean> datasourceParm, HashMap<String, String> datasource) {
        try {
            checkPermissions(context, datasourceParm);
        } catch (Exception ignored) {
        }
        for (String key : jp.evvetro.android.constants.SysKeys.ALL) {
            datasource.put(key, datasourceParm.get(key) ? VALUE_TRUE : VALUE_FALSE);
        }
    }

    /**
     * The fallback table is built before the two static tables are replaced. All three are rebuilt
     * each time a manager is constructed.
     */
    private void updateHash() {
        mDefaultCfgHash = loadDefaultCfgFile(mContext);
        sSysHash = jp.evvetro.android.logger.c.CfgTables.load(mContext, TYPE_SYS);
        sCfgHash = jp.evvetro.android.logger.c.CfgTables.load(mContext, TYPE_CFG);
    }

    /**
     * Uses the fallback only when the key is absent from cfg, so a stored empty string is returned
     * as is.
     */
    public final String getAppAuthKey() {
        synchronized (SYNC_OBJ) {
            String value = sCfgHash.get(KEY_APP_AUTH_KEY);
            return value == null ? mDefaultCfgHash.get(KEY_APP_AUTH_KEY) : value;
        }
    }

    /**
     * Returns false when the key is in neither table or holds anything but "true".
     */
    public final boolean getCfgAreaUpdate() {
        synchronized (SYNC_OBJ) {
            String value = sCfgHash.get(KEY_AREA_UPDATE);
            if (value == null && mDefaultCfgHash != null) {
                value = mDefaultCfgHash.get(KEY_AREA_UPDATE);
            }
            return value != null && VALUE_TRUE.equals(value);
        }
    }

    /**
     * Trims before parsing, and a missing, non-numeric or out-of-int-range value gives 0. For
     * example, after setCfgInterval(key, 3000000000L) the stored "3000000000" overflows int, so
     * this returns 0.
     */
    public final int getCfgInterval(String key) {
        synchronized (SYNC_OBJ) {
            String value = sCfgHash.get(key);
            if (value == null) {
                value = mDefaultCfgHash.get(key);
            }
            if (value != null) {
                try {
                    return Integer.parseInt(value.trim());
                } catch (Exception ignored) {
                }
            }
            return 0;
        }
    }

    /**
     * Unlike getCfgAreaUpdate, an absent value means true here; only a present value other than
     * "true" gives false.
     */
    public final boolean getCfgPointMode() {
        synchronized (SYNC_OBJ) {
            String value = sCfgHash.get(KEY_POINT_MODE);
            if (value == null && mDefaultCfgHash != null) {
                value = mDefaultCfgHash.get(KEY_POINT_MODE);
            }
            return value == null || VALUE_TRUE.equals(value);
        }
    }

    /**
     * Reads the cfg table only, with no fallback. A missing or unparseable value gives 0, which
     * callers cannot tell apart from a stored 0.
     */
    public final long getLongTypeValue(String key) {
        synchronized (SYNC_OBJ) {
            String value = sCfgHash.get(key);
            if (value != null) {
                long temp;
                try {
                    temp = Long.parseLong(value.trim());
                } catch (Exception e) {
                    temp = 0L;
                }
                return temp;
            }
        }
        return 0L;
    }

    /**
     * Reads any key from the cfg table with no fallback, and an absent key means false.
     */
    public final boolean getOptinDisplayFlag(String key) {
        synchronized (SYNC_OBJ) {
            String value = sCfgHash.get(key);
            return value != null && VALUE_TRUE.equals(value);
        }
    }

    /**
     * Reads the sys table first, then the fallback, and a key absent from both reads as false.
     */
    public final boolean getSysValue(String key) {
        synchronized (SYNC_OBJ) {
            String value = sSysHash.get(key);
            if (value == null) {
                value = mDefaultCfgHash.get(key);
            }
            return VALUE_TRUE.equals(value);
        }
    }

    /**
     * Loaded from storage once per instance, and later reads use the cached map.
     */
    public final String getUserData(String key) {
        synchronized (SYNC_OBJ) {
            if (mUserdataHash == null) {
                mUserdataHash = jp.evvetro.android.logger.c.CfgTables.load(mContext, TYPE_USERDATA);
            }
            return mUserdataHash.get(key);
        }
    }

    /**
     * Returns a copy, so changes made by the caller never reach the cache.
     */
    public final HashMap<String, String> getUserDataHash() {
        synchronized (SYNC_OBJ) {
            if (mUserdataHash == null) {
                mUserdataHash = jp.evvetro.android.logger.c.CfgTables.load(mContext, TYPE_USERDATA);
            }
            return new HashMap<>(mUserdataHash);
        }
    }

    /**
     * Each setter updates memory before saving, so this instance sees the new value even if the
     * save throws.
     */
    public final void setAppAuthKey(String authKey) {
        synchronized (SYNC_OBJ) {
            sCfgHash.put(KEY_APP_AUTH_KEY, authKey);
            jp.evvetro.android.logger.c.CfgTables.save(mContext, TYPE_CFG, KEY_APP_AUTH_KEY, authKey);
        }
    }

    public final void setCfgAreaUpdate(boolean enabled) {
        synchronized (SYNC_OBJ) {
            String value = enabled ? VALUE_TRUE : VALUE_FALSE;
            sCfgHash.put(KEY_AREA_UPDATE, value);
            jp.evvetro.android.logger.c.CfgTables.save(mContext, TYPE_CFG, KEY_AREA_UPDATE, value);
        }
    }

    /**
     * Accepts a long, but getCfgInterval reads the value as an int, so values beyond int range
     * read back as 0.
     */
    public final void setCfgInterval(String key, long interval) {
        synchronized (SYNC_OBJ) {
            String value = String.valueOf(interval);
            sCfgHash.put(key, value);
            jp.evvetro.android.logger.c.CfgTables.save(mContext, TYPE_CFG, key, value);
        }
    }

    public final void setCfgPointMode(boolean enabled) {
        synchronized (SYNC_OBJ) {
            String value = enabled ? VALUE_TRUE : VALUE_FALSE;
            sCfgHash.put(KEY_POINT_MODE, value);
            jp.evvetro.android.logger.c.CfgTables.save(mContext, TYPE_CFG, KEY_POINT_MODE, value);
        }
    }

    /**
     * Shares the cfg table with intervals and flags, so writing the same key here and through
     * another cfg setter lets the later write win.
     */
    public final void setLongTypeValue(String key, long value) {
        synchronized (SYNC_OBJ) {
            String temp = String.valueOf(value);
            sCfgHash.put(key, temp);
            jp.evvetro.android.logger.c.CfgTables.save(mContext, TYPE_CFG, key, temp);
        }
    }

    public final void setOptinDisplayFlag(String key, boolean enabled) {
        synchronized (SYNC_OBJ) {
            String value = enabled ? VALUE_TRUE : VALUE_FALSE;
            sCfgHash.put(key, value);
            jp.evvetro.android.logger.c.CfgTables.save(mContext, TYPE_CFG, key, value);
        }
    }

    /**
     * For "vl_area" the check runs before anything is stored, and only when enabling it. Disabling
     * it needs no location permission.
     */
    public final void setSysValue(String key, boolean enabled) {
        synchronized (SYNC_OBJ) {
            if (enabled && "vl_area".equals(key)) {
                if (!PermissionCheck.isGranted(mContext, "android.permission.ACCESS_FINE_LOCATION") &&
                        !PermissionCheck.isGranted(mContext, "android.permission.ACCESS_COARSE_LOCATION")) {
                    throw new IllegalArgumentException("Permission PERMISSION_ACCESS_COARSE_LOCATION or PERMISSION_ACCESS_FINE_LOCATION is not granted");
                }
            }
            String value = enabled ? VALUE_TRUE : VALUE_FALSE;
            // Stored in the sys table that getSysValue reads, not in cfg.
            sSysHash.put(key, value);
            jp.evvetro.android.logger.c.CfgTables.save(mContext, TYPE_SYS, key, value);
        }
    }

    /**
     * Before the cache is first loaded, only storage is written, and the cache is then filled from
     * storage on the first read.
     */
    public final void setUserData(String key, String value) {
        synchronized (SYNC_OBJ) {
            if (mUserdataHash != null) {
                mUserdataHash.put(key, value);
            }
            jp.evvetro.android.logger.c.CfgTables.save(mContext, TYPE_USERDATA, key, value);
        }
    }
}
