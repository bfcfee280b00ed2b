package jp.co.evvetro.ppsdk.core.l2

import android.content.Context
import jp.co.evvetro.ppsdk.core.interfaces.PP3CLocationDBEntity
import jp.co.evvetro.ppsdk.core.storage.logdb.dao.LocationDataDao
import jp.co.evvetro.ppsdk.core.storage.logdb.helper.LocationDatabaseProvider

/**
 * Keeps the user's locations in the location DB.
 */
class LocationManager(private val context: Context) {
    @Synchronized
    fun registerLocation(location: PP3CLocationDBEntity): Long {
        val database = LocationDatabaseProvider().openLocationDb(context) ?: return -1L
        return try {
            LocationDataDao(database.writableDatabase).insert(location)
        } finally {
            database.close()
        }
    }
}
