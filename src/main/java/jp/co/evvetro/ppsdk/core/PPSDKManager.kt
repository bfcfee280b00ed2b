package jp.co.evvetro.ppsdk.core

import android.content.Context

/**
 * The push SDK's entry point: one instance for the application, which keeps the push member id.
 */
class PPSDKManager private constructor(context: Context) {

    private val prefs = context.getSharedPreferences("jp.evvetro.ppsdk3.pp3c.manager", Context.MODE_PRIVATE)

    var pushMemberId: String?
        get() = prefs.getString(KEY_PUSH_MEMBER_ID, null)
        set(value) = prefs.edit().putString(KEY_PUSH_MEMBER_ID, value).apply()

    companion object {
        private const val KEY_PUSH_MEMBER_ID = "pushMemberId"

        @Volatile
        private var instance: PPSDKManager? = null

        @JvmStatic
        fun init(context: Context) {
            sharedManager(context)
        }

        @JvmStatic
        fun sharedManager(context: Context): PPSDKManager =
            instance ?: synchronized(this) {
                instance ?: PPSDKManager(context.applicationContext).also { instance = it }
            }
    }
}
