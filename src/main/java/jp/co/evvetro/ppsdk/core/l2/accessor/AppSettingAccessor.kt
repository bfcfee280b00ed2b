/*
 * Stores the SDK's app-level settings in one preferences file: resource versions the app sets, and
 * the status and update times from the last app auth response. The auth key and SDK version are
 * not stored but come from a system property, a string resource and a constant. isStopped is what
 * PPSdkStateAccessor uses to decide STOP.
 */
package jp.co.evvetro.ppsdk.core.l2.accessor

import android.content.Context
import jp.co.evvetro.ppsdk.core.consts.PP3CConst
import jp.co.evvetro.ppsdk.core.interfaces.PP3CAppSettingAccessorIF
import jp.co.welsalor.tapps.R
import org.json.JSONObject

/**
 * The app's settings for the SDK and what the app auth API last reported
 * (preferences jp.evvetro.ppsdk3.pp3c.appSetting).
 */
class AppSettingAccessor(private val context: Context) : PP3CAppSettingAccessorIF {
    private val prefs = context.getSharedPreferences("jp.evvetro.ppsdk3.pp3c.appSetting", Context.MODE_PRIVATE)

    /**
     * A ppsdk.app_auth_key system property, when set, wins over the R.string.ppsdk_app_auth_key
     * resource.
     */
    override fun getAppAuthKey(): String =
        System.getProperty("ppsdk.app_auth_key") ?: context.getString(R.string.ppsdk_app_auth_key)

    override fun getPpmVer(): String = PP3CConst.SDK_VERSION

    /**
     * Each version pair reads and writes one string key; a null value is stored as a removal, so
     * the getter gives null again. Writes go through putString and so are asynchronous.
     */
    override fun getDebugVer(): String? = prefs.getString("debug_ver", null)
    override fun setDebugVer(ver: String?) = putString("debug_ver", ver)
    override fun getNoticeVer(): String? = prefs.getString("notice_ver", null)
    override fun setNoticeVer(ver: String?) = putString("notice_ver", ver)
    override fun getGeoVer(): String? = prefs.getString("geo_ver", null)
    override fun setGeoVer(ver: String?) = putString("geo_ver", ver)
    override fun getAdidVer(): String? = prefs.getString("adid_ver", null)
    override fun setAdidVer(ver: String?) = putString("adid_ver", ver)
    override fun getBeaconVer(): String? = prefs.getString("beacon_ver", null)
    override fun setBeaconVer(ver: String?) = putString("beacon_ver", ver)

    /**
     * Each time defaults to 0 until applyAppAuthData has stored one.
     */
    override fun getFirebaseUpdateTime(): Long = prefs.getLong(FIREBASE_UPDATE_TIME, 0L)
    override fun getRemoteconfigUpdateTime(): Long = prefs.getLong(REMOTECONFIG_UPDATE_TIME, 0L)
    override fun getNoticeResourceUpdateTime(): Long = prefs.getLong(NOTICE_RESOURCE_UPDATE_TIME, 0L)
    override fun getGeoResourceUpdateTime(): Long = prefs.getLong(GEO_RESOURCE_UPDATE_TIME, 0L)
    override fun getBeaconResourceUpdateTime(): Long = prefs.getLong(BEACON_RESOURCE_UPDATE_TIME, 0L)

    /**
     * The notice icon and label are the application's own icon resource id and label from its
     * ApplicationInfo.
     */
    override fun getNoticeIcon(): Int = context.applicationInfo.icon

    override fun getNoticeLabel(): String = context.applicationInfo.loadLabel(context.packageManager).toString()

    /** True when the app auth API reported the app stopped. */
    fun isStopped(): Boolean = prefs.getString(SDK_STATUS, null) == "stop"

    /**
     * Stores the app auth API's data: the SDK status and the update times of the resources.
     */
    fun applyAppAuthData(json: JSONObject) {
        // Every field is rewritten: a response without sdk_status stores "work" and a missing time
        // stores 0, so isStopped turns false and update times reset unless the response repeats
        // them. commit writes synchronously, so isStopped sees the new status as soon as this
        // returns.
        prefs.edit()
            .putString(SDK_STATUS, json.optString(SDK_STATUS, "work"))
            .putLong(FIREBASE_UPDATE_TIME, json.optLong(FIREBASE_UPDATE_TIME, 0L))
            .putLong(REMOTECONFIG_UPDATE_TIME, json.optLong(REMOTECONFIG_UPDATE_TIME, 0L))
            .putLong(NOTICE_RESOURCE_UPDATE_TIME, json.optLong(NOTICE_RESOURCE_UPDATE_TIME, 0L))
            .putLong(GEO_RESOURCE_UPDATE_TIME, json.optLong(GEO_RESOURCE_UPDATE_TIME, 0L))
            .putLong(BEACON_RESOURCE_UPDATE_TIME, json.optLong(BEACON_RESOURCE_UPDATE_TIME, 0L))
            .commit()
    }

    /**
     * apply makes the disk write asynchronous; reads through the same SharedPreferences still see
     * the new value at once.
     */
    private fun putString(key: String, value: String?) {
        prefs.edit().putString(key, value).apply()
    }

    /**
     * Keys shared by the app auth JSON and the preferences, so applyAppAuthData reads and writes
     * each field under one name.
     */
    companion object {
        const val SDK_STATUS = "sdk_status"
        const val FIREBASE_UPDATE_TIME = "firebase_update_time"
        const val REMOTECONFIG_UPDATE_TIME = "remoteconfig_update_time"
        const val NOTICE_RESOURCE_UPDATE_TIME = "notice_resource_update_time"
        const val GEO_RESOURCE_UPDATE_TIME = "geo_resource_update_time"
        const val BEACON_RESOURCE_UPDATE_TIME = "beacon_resource_update_time"
    }
}
