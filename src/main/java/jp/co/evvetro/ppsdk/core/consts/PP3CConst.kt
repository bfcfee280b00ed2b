package jp.co.evvetro.ppsdk.core.consts

import android.content.Context
import jp.co.welsalor.tapps.R

/**
 * The SDK's settings: its version and the URLs of its servers. The URLs are the server setting
 * (res string ppsdk_server, or the system property "ppsdk.server") followed by each endpoint's path.
 */
object PP3CConst {
    const val SDK_VERSION = "3.0.0"

    @JvmStatic var resourceURL: String = ""
    @JvmStatic var resourceInfoURL: String = ""
    @JvmStatic var appAuthURL: String = ""
    @JvmStatic var userInfoURL: String = ""
    @JvmStatic var logSendURL: String = ""

    @JvmStatic
    fun load(context: Context) {
        val res = context.resources
        val server = System.getProperty("ppsdk.server") ?: res.getString(R.string.ppsdk_server)
        resourceURL = server + res.getString(R.string.ppsdk_resource_path)
        resourceInfoURL = server + res.getString(R.string.ppsdk_resource_info_path)
        appAuthURL = server + res.getString(R.string.ppsdk_app_auth_path)
        userInfoURL = server + res.getString(R.string.ppsdk_user_info_path)
        logSendURL = server + res.getString(R.string.ppsdk_log_send_path)
    }
}
