/*
 * Builds one "user" log from values read at call time and stores it in the log DB as immediate.
 * The constructor hands generateUserLog to the log sender manager, so the callback exists as soon
 * as the object does.
 */
package jp.co.evvetro.ppsdk.core.l2

import android.content.Context
import android.os.Build
import jp.co.evvetro.ppsdk.core.PPSDKManager
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSDKContextIF
import org.json.JSONObject

/**
 * The user log: the device, the app, the SDK's state, the device token and the push member id,
 * written as a "user" log when the work state changes and before logs are sent
 * ("GenerateUserLogCallback").
 */
class UserLogger(sdkContext: PP3CSDKContextIF) : SdkFunction(sdkContext) {
    init {
        sdkContext.logSenderManager.addBeforeLogSendCallback("GenerateUserLogCallback") { generateUserLog() }
    }

    fun generateUserLog(): Boolean {
        val context = sdkContext.applicationContext
        // A failed package lookup gives null here rather than failing the whole log.
        val appVersion = try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        } catch (e: Exception) {
            null
        }
        // org.json's put with a null value removes the key, so a missing app version, device token
        // or push member id leaves that field out of the log. Reading log_idx consumes the next
        // index from the shared counter.
        val log = JSONObject()
            .put("type", "user")
            .put("time", System.currentTimeMillis())
            .put("log_idx", sdkContext.sharePreferenceAccessor.logIdx)
            .put("state", sdkContext.ppsdkStateAccessor.ppSdkState.name)
            .put("os_ver", Build.VERSION.RELEASE)
            .put("model", Build.MODEL)
            .put("app_ver", appVersion)
            .put("sdk_ver", sdkContext.appSettingAccessor.ppmVer)
            .put("device_token", sdkContext.userDataAccessor.deviceToken)
            .put("push_member_id", context.getSharedPreferences(PPSDKManager.PREFS_NAME, Context.MODE_PRIVATE)
                .getString(PPSDKManager.KEY_PUSH_MEMBER_ID, null))
        // SQLite insert gives the new row id or -1, and LogDBAccessor also returns -1 when it
        // cannot write, so true means a row was stored.
        return sdkContext.logDBAccessor.registerLog("user", log.toString(), true) > -1
    }
}
