/*
 * Writes Wi-Fi access point lists to the log DB as non-immediate "wifi" logs.
 */
package jp.co.evvetro.ppsdk.core.l2

import jp.co.evvetro.ppsdk.core.interfaces.PP3CSDKContextIF
import org.json.JSONArray
import org.json.JSONObject

/**
 * Wi-Fi logs: each list of access points becomes a "wifi" log in the log DB.
 */
class WifiLogger(sdkContext: PP3CSDKContextIF) : SdkFunction(sdkContext) {
    /** Logs the Wi-Fi data the previous SDK version left. */
    fun generateInheritWiFiLog(wifiDataList: ArrayList<JSONArray>) {
        // One row per array, each with its own log_idx and the time it was built; an empty list
        // writes nothing.
        for (wifiData in wifiDataList) {
            val log = JSONObject()
                .put("type", "wifi")
                .put("time", System.currentTimeMillis())
                .put("log_idx", sdkContext.sharePreferenceAccessor.logIdx)
                .put("wifi", wifiData)
            sdkContext.logDBAccessor.registerLog("wifi", log.toString(), false)
        }
    }
}
