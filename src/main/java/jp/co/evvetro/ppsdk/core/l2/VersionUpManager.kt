/*
 * Detects the first run of a new SDK version and, for that run only, reads the location rows out
 * of the two older location DBs. checkVersionUp must be called before getOldLocationList, since
 * the flag it sets lives only in this object and starts false. The new version is written at once,
 * so a later VersionUpManager sees no version up.
 */
package jp.co.evvetro.ppsdk.core.l2

import android.content.Context
import jp.co.evvetro.ppsdk.core.consts.PP3CConst
import jp.co.evvetro.ppsdk.core.interfaces.PP3CLocationDBEntity
import jp.co.evvetro.ppsdk.core.storage.logdb.dao.LocationDataDao
import jp.co.evvetro.ppsdk.core.storage.logdb.helper.LocationDatabase
import jp.co.evvetro.ppsdk.core.storage.logdb.helper.LocationDatabaseProvider
import org.json.JSONArray

/**
 * SDK version up: when the stored SDK version differs from this one, the locations of the older SDK's
 * location DBs (if their files exist) are taken over once. No older Wi-Fi store exists on the device, so
 * there is no Wi-Fi data to take over.
 */
class VersionUpManager(private val context: Context) {
    private val prefs = context.getSharedPreferences("jp.evvetro.ppsdk3.pp3c.version", Context.MODE_PRIVATE)
    private var versionUp = false

    fun checkVersionUp() {
        val stored = prefs.getString("sdk_version", null)
        // A first install has no stored version, so null differs from SDK_VERSION and counts as a
        // version up too.
        versionUp = stored != PP3CConst.SDK_VERSION
        if (versionUp) {
            // apply writes asynchronously; the in-memory flag already holds the answer for this
            // object.
            prefs.edit().putString("sdk_version", PP3CConst.SDK_VERSION).apply()
        }
    }

    fun getOldLocationList(): ArrayList<PP3CLocationDBEntity>? {
        if (!versionUp) return null
        val provider = LocationDatabaseProvider()
        val list = ArrayList<PP3CLocationDBEntity>()
        // Legacy rows come first, then the logger's, each in _id order as queryAll returns them.
        readLocations(provider.openLegacyLocationDb(context), list)
        readLocations(provider.openLoggerLocationDb(context), list)
        // An empty result is reported as null, the same as no version up, so callers check only
        // for null.
        return if (list.isEmpty()) null else list
    }

    fun getOldWiFiDataList(): ArrayList<JSONArray>? = null

    private fun readLocations(database: LocationDatabase?, list: ArrayList<PP3CLocationDBEntity>) {
        // A null database from the provider is skipped and nothing is added.
        database ?: return
        try {
            // queryAll builds its whole list before addAll runs, so a DB that fails partway adds
            // none of its rows, and the finally block closes it either way.
            list.addAll(LocationDataDao(database.readableDatabase).queryAll())
        } catch (e: Exception) {
            e.message
        } finally {
            database.close()
        }
    }
}
