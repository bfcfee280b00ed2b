/*
 * Keeps the last downloaded remote config and reads typed values out of it. The JSON is parsed
 * from preferences on first use and cached; updateRemoteConfig stores new data and replaces the
 * cache. Both hold this object's monitor, so a cache load and an update never interleave.
 */
package jp.co.evvetro.ppsdk.core.l2.accessor

import android.content.Context
import jp.co.evvetro.ppsdk.core.interfaces.PP3CRemoteConfigAccessorIF
import org.json.JSONObject

/**
 * The downloaded remote config (preferences jp.evvetro.ppsdk3.pp3c.remoteConfig). A key names a value at
 * the top level ("app_auth_api_update_interval") or, with dots, inside objects ("log.send_log_count").
 */
class RemoteConfigAccessor(context: Context) : PP3CRemoteConfigAccessorIF {
    private val prefs = context.getSharedPreferences("jp.evvetro.ppsdk3.pp3c.remoteConfig", Context.MODE_PRIVATE)
    @Volatile private var config: JSONObject? = null

    @Synchronized
    private fun config(): JSONObject {
        // Nothing stored parses as "{}", so every lookup returns its default.
        return config ?: JSONObject(prefs.getString("json", "{}")!!).also { config = it }
    }

    @Suppress("UNCHECKED_CAST")
    override fun <T> getValue(key: String, clazz: Class<T>, defaultValue: T): T? {
        var node: Any? = config()
        // Each dot-separated part steps one object deeper: "log.send_log_count" reads
        // config["log"]["send_log_count"]. A missing part, or a non-object on the way, returns
        // defaultValue.
        for (part in key.split(".")) {
            node = (node as? JSONObject)?.opt(part) ?: return defaultValue
        }
        return try {
            // Both the primitive and the boxed class objects are matched, since callers may pass
            // either.
            when (clazz) {
                // Booleans must be JSON booleans or exactly "true" or "false"; anything else
                // throws and falls back to defaultValue.
                Boolean::class.java, java.lang.Boolean::class.java ->
                    (if (node is Boolean) node else node.toString().toBooleanStrict()) as T
                // Numbers are narrowed, so 2.9 gives 2; numeric strings such as "15" are parsed,
                // and other strings fall back to defaultValue.
                Int::class.java, java.lang.Integer::class.java -> (if (node is Number) node.toInt() else node.toString().toInt()) as T
                Long::class.java, java.lang.Long::class.java -> (if (node is Number) node.toLong() else node.toString().toLong()) as T
                // Any value, nested objects included, gives its JSON text.
                String::class.java -> node.toString() as T
                else -> clazz.cast(node)
            }
        } catch (e: Exception) {
            defaultValue
        }
    }

    override fun getS3key(): String? = prefs.getString("s3key", null)

    override fun getUpdateTime(): Long = prefs.getLong("update_time", 0L)

    @Synchronized
    override fun updateRemoteConfig(s3key: String, updateTime: Long, json: String) {
        // Parsing first means invalid JSON throws before anything is stored, leaving the old
        // config in place; commit then writes all three keys together.
        val parsed = JSONObject(json)
        prefs.edit().putString("s3key", s3key).putLong("update_time", updateTime).putString("json", json).commit()
        config = parsed
    }
}
