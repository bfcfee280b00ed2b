/*
 * Provides the user's ids from the userData preferences file, which UserDataManager also reads for
 * its segments.
 */
package jp.co.evvetro.ppsdk.core.l2.accessor

import android.content.Context
import java.util.UUID
import jp.co.evvetro.ppsdk.core.interfaces.PP3CUserDataAccessorIF

/**
 * The user's ids (preferences jp.evvetro.ppsdk3.pp3c.userData): the uuid is made once and kept; the
 * advertising id and device token are those the ADID and notice libraries stored.
 */
class UserDataAccessor(context: Context) : PP3CUserDataAccessorIF {
    private val prefs = context.getSharedPreferences("jp.evvetro.ppsdk3.pp3c.userData", Context.MODE_PRIVATE)

    @Synchronized
    override fun getUuid(): String {
        // The first call makes and commits a random UUID, and later calls return it. Synchronized
        // so two first calls through this accessor do not store different ids.
        return prefs.getString("uuid", null) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString("uuid", it).commit()
        }
    }

    override fun getAdid(): String? = prefs.getString("adid", null)

    override fun getDeviceToken(): String? = prefs.getString("device_token", null)

    /**
     * commit writes synchronously; a null token removes the key, so getDeviceToken returns null
     * again.
     */
    override fun setDeviceToken(deviceToken: String?) {
        prefs.edit().putString("device_token", deviceToken).commit()
    }
}
