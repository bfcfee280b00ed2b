/*
 * Holds the SDK's common counters and flags in one preferences file, with a log index that
 * increases on every read.
 */
package jp.co.evvetro.ppsdk.core.l2.accessor

import android.content.Context
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSharePreferenceAccessorIF

/**
 * The SDK's preferences (jp.evvetro.ppsdk3.pp3c.common).
 */
class SharePreferenceAccessor(context: Context) : PP3CSharePreferenceAccessorIF {
    private val prefs = context.getSharedPreferences("jp.evvetro.ppsdk3.pp3c.common", Context.MODE_PRIVATE)

    @Synchronized
    override fun getLogIdx(): Long {
        // Every call consumes an index: the first call after install returns 1, the next 2.
        // Synchronized so two callers through this accessor never get the same value; the disk
        // write is asynchronous, but the in-memory value updates at once.
        val idx = prefs.getLong("log_idx", 0L) + 1
        prefs.edit().putLong("log_idx", idx).apply()
        return idx
    }

    /**
     * Defaults to true when nothing was ever stored.
     */
    override fun isUnsentCommon(): Boolean = prefs.getBoolean("unsent_common", true)

    override fun getLong(key: String, defValue: Long): Long = prefs.getLong(key, defValue)

    override fun putLong(key: String, value: Long) {
        prefs.edit().putLong(key, value).apply()
    }

    override fun getBoolean(key: String, defValue: Boolean): Boolean = prefs.getBoolean(key, defValue)

    override fun putBoolean(key: String, value: Boolean) {
        prefs.edit().putBoolean(key, value).apply()
    }
}
