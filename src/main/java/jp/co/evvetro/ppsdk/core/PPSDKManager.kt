package jp.co.evvetro.ppsdk.core

import android.content.Context
import jp.co.evvetro.ppsdk.core.l2.PP3CSDKController

/**
 * The push SDK's entry point: one instance for the application. Creating it starts the SDK controller;
 * it also keeps the push member id, which the user log carries.
 */
class PPSDKManager private constructor(context: Context) {

    private val appContext: Context = context.applicationContext

    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    internal val controller: PP3CSDKController = PP3CSDKController.getInstance(appContext)

    var pushMemberId: String?
        get() = prefs.getString(KEY_PUSH_MEMBER_ID, null)
        set(value) = prefs.edit().putString(KEY_PUSH_MEMBER_ID, value).apply()

    companion object {
        internal const val PREFS_NAME = "jp.evvetro.ppsdk3.pp3c.manager"
        internal const val KEY_PUSH_MEMBER_ID = "pushMemberId"

        @Volatile
        internal var instance: PPSDKManager? = null

        @JvmStatic
        fun init(context: Context) {
            sharedManager(context)
        }

        /**
         * The application's manager, created (and the SDK started) on the first call.
         */
        @JvmStatic
        fun sharedManager(context: Context): PPSDKManager {
            val appContext = context.applicationContext
            instance?.takeIf { it.appContext === appContext }?.let { return it }
            return synchronized(this) {
                instance?.takeIf { it.appContext === appContext }
                    ?: PPSDKManager(appContext).also { instance = it }
            }
        }
    }
}
