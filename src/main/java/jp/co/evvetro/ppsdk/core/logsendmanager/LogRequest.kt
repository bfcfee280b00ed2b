/*
 * Builds the JSON body and the HTTP headers for a log upload. Both are stamped with a
 * caller-supplied timestamp and the identity values stored in LogSendManager's companion.
 * buildLogJson groups the entities by category, and buildHeaders signs a string built from that
 * same timestamp.
 */
package jp.co.evvetro.ppsdk.core.logsendmanager

import jp.co.evvetro.ppsdk.core.interfaces.PP3CLogDBEntity
import jp.co.evvetro.ppsdk.core.interfaces.PP3CNetworkAccessorIF
import jp.co.evvetro.ppsdk.core.util.AuthSigner
import org.json.JSONArray
import org.json.JSONObject

internal fun buildLogJson(timestamp: Long, logs: ArrayList<PP3CLogDBEntity>): String {
    val json = JSONObject().apply {
        put("os", "android")
        put("ver", LogSendManager.ppmVer)
        put("app", LogSendManager.appName)
        put("uuid", LogSendManager.uuid)
        put("timestamp", timestamp)
    }

    val mergedMap = mutableMapOf<String, JSONArray>()
    logs.forEach { log ->
        val key = LogCategory.values().find { it.logType == log.logType }?.key ?: return@forEach
        mergedMap[key] = mergedMap[key] ?: JSONArray()
        // Each stored log string is parsed as a JSON object, so a malformed stored log throws
        // JSONException.
        mergedMap[key]?.put(JSONObject(log.log))
    }

    val logList = JSONObject()
    // Every category key is written, with an empty array where no entity matched, so the body
    // always lists all categories.
    LogCategory.values().forEach {
        val logArray = mergedMap[it.key] ?: JSONArray()
        logList.put(it.key, logArray)
    }
    json.put("logs", logList)

    return json.toString()
}

internal fun buildHeaders(timestamp: Long): HashMap<String, String> {
    val headers = HashMap<String, String>().apply {
        put("Content-type", "application/json")
        put("App-Name", LogSendManager.appName)
        put("OS", "and")

        PP3CNetworkAccessorIF.defaultUserAgent?.let { userAgent ->
            put("User-Agent", userAgent)
        }

        // The signed string joins a fixed prefix, the app name, the timestamp and the uuid. Both
        // callers pass the same timestamp here and to buildLogJson, so the header and the body
        // agree.
        val signStr = "PP3API-LOG1.0.0_android_" + LogSendManager.appName + "_" + timestamp + "_" + LogSendManager.uuid
        val sign = AuthSigner.sign(LogSendManager.appAuthKey, signStr)
        // A null signature is sent as an empty PPAUTH header rather than being left out.
        put("PPAUTH", sign ?: "")
    }

    return headers
}
