/*
 * isRequestLogEnabled tells whether the app is built debuggable, and saveRequestLog writes a
 * request record to logcat without checking that flag itself.
 */
package jp.co.evvetro.ppsdk.core.util

import android.content.Context
import android.content.pm.ApplicationInfo
import android.util.Log
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSharePreferenceAccessorIF
import org.json.JSONObject

/**
 * Request logs: in debuggable builds each request the SDK makes is written to the log (tag PPSDK3C:Request).
 */
object PpUtil {
    private const val REQUEST_LOG_TAG = "PPSDK3C:Request"

    @JvmStatic
    fun isRequestLogEnabled(context: Context): Boolean {
        return (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
    }

    @JvmStatic
    fun saveRequestLog(sharePreferenceAccessor: PP3CSharePreferenceAccessorIF, log: JSONObject) {
        // Adds a fresh log_idx to the caller's object, consuming one index from the shared
        // counter, then writes it at debug level.
        log.put("log_idx", sharePreferenceAccessor.logIdx)
        Log.d(REQUEST_LOG_TAG, log.toString())
    }
}
