/*
 * Reads the stored segment map back for PP3CUserDataManagerIF; the same preferences file also
 * holds UserDataAccessor's ids.
 */
package jp.co.evvetro.ppsdk.core.l2

import android.content.Context
import jp.co.evvetro.ppsdk.core.interfaces.PP3CUserDataManagerIF
import org.json.JSONObject

/**
 * The user's segments, kept as a JSON object under "segments" in jp.evvetro.ppsdk3.pp3c.userData.
 */
class UserDataManager(context: Context) : PP3CUserDataManagerIF {
    private val prefs = context.getSharedPreferences("jp.evvetro.ppsdk3.pp3c.userData", Context.MODE_PRIVATE)

    override val userSegmentAll: Map<String, String>?
        get() {
            // No stored segments gives null, not an empty map; stored text that is not a JSON
            // object makes the JSONObject constructor throw.
            val json = prefs.getString("segments", null) ?: return null
            val obj = JSONObject(json)
            // optString turns each value to text, so {"a":1,"b":true} gives a="1", b="true".
            return obj.keys().asSequence().associateWith { obj.optString(it) }
        }
}
