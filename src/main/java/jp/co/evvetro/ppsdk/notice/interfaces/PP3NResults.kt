/*
 * Holds the outcomes of the checks a notice goes through and turns each into the JSON that
 * NoticeLogGenerator puts into block and impression logs. Every toJson leaves out a field that is
 * null, so a log holds only what was checked. The condition results instead write JSON null for a
 * missing user side, so the user key stays present. PP3NUserInfo also parses the user-info API's
 * response that NoticeContext stores.
 */
package jp.co.evvetro.ppsdk.notice.interfaces

import org.json.JSONArray
import org.json.JSONObject

/**
 * Outcome of the OS notification permission checks (a null field was not checked).
 */
data class PP3NPermissionResult(
    val hasPermission: Boolean? = null,
    val channel: Boolean? = null
) {
    fun toJson(): JSONObject = JSONObject().apply {
        // Written under the key permission, not hasPermission.
        hasPermission?.let { put("permission", it) }
        channel?.let { put("channel", it) }
    }
}

/**
 * The publish window of a notice and the device time it was judged at.
 */
data class PP3NPublishDateResult(val start: String, val end: String, val appTime: String) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("start", start)
        put("end", end)
        put("app_time", appTime)
    }
}

/**
 * Outcome of an app or notice frequency check: checkResult false blocks the notice. count is the
 * number of impressions within the term, limit the number allowed.
 */
data class PP3NFrequencyCheckResult(
    val checkResult: Boolean,
    val count: Int = 0,
    val limit: Int? = null,
    val term: Long? = null
) {
    /**
     * count is always written, as 0 from the default when no limit applied. limit and term are
     * left out then, as in a result built with PP3NFrequencyCheckResult(true).
     */
    fun toJson(): JSONObject = JSONObject().apply {
        put("result", checkResult)
        put("count", count)
        limit?.let { put("limit", it) }
        term?.let { put("term", it) }
    }
}

/**
 * A condition that blocked a notice, with the user's data it was judged against.
 */
data class PP3NConditionsResult(
    val segments: PP3NConditionSegmentData? = null,
    val poi: PP3NConditionPoiData? = null,
    val group: PP3NConditionGroupData? = null
) {
    data class PP3NConditionSegmentData(val condition: JSONArray, val userSegments: Map<String, String>?)
    data class PP3NConditionPoiData(val condition: JSONArray, val userInfo: PP3NUserInfo?)
    data class PP3NConditionGroupData(val condition: JSONArray, val userInfo: PP3NUserInfo?)

    fun toJson(): JSONObject = JSONObject().apply {
        segments?.let {
            put("segments", JSONObject().put("condition", it.condition)
                .put("user", it.userSegments?.let { map -> JSONObject(map) } ?: JSONObject.NULL))
        }
        poi?.let {
            put("poi", JSONObject().put("condition", it.condition)
                .put("user", it.userInfo?.toJson() ?: JSONObject.NULL))
        }
        group?.let {
            put("group", JSONObject().put("condition", it.condition)
                .put("user", it.userInfo?.toJson() ?: JSONObject.NULL))
        }
    }
}

/**
 * The user information from the user-info API: the geo area tag ids of the user's home, work and
 * other places and the member groups the user belongs to. A missing key stays null.
 */
class PP3NUserInfo(
    val home: List<String>?,
    val work: List<String>?,
    val other: List<String>?,
    val memberGroupId: List<String>?
) {
    fun toJson(): JSONObject = JSONObject().apply {
        home?.let { put("home", JSONArray(it)) }
        work?.let { put("work", JSONArray(it)) }
        other?.let { put("other", JSONArray(it)) }
        // Written under member_group_ids, the key fromJson reads, so toJson output parses back
        // with fromJson.
        memberGroupId?.let { put("member_group_ids", JSONArray(it)) }
    }

    companion object {
        /** Reads the API's JSON; throws JSONException when it is not an object. */
        fun fromJson(json: String): PP3NUserInfo {
            val obj = JSONObject(json)
            fun list(key: String): List<String>? =
                obj.optJSONArray(key)?.let { arr -> List(arr.length()) { arr.get(it).toString() } }
            return PP3NUserInfo(list("home"), list("work"), list("other"), list("member_group_ids"))
        }
    }
}
