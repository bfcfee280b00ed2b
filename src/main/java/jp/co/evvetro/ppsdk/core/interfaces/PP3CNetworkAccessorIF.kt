package jp.co.evvetro.ppsdk.core.interfaces

import jp.co.evvetro.ppsdk.core.consts.PP3CConst

/**
 * The SDK's API calls: app auth, user info and log upload. Each request returns the HTTP status code as a
 * string and the response body.
 */
interface PP3CNetworkAccessorIF {
    fun requestAppAuth(url: String, packageName: String, appAuthKey: String): Pair<String, String?>
    fun requestGetUserInfo(url: String, packageName: String, appAuthKey: String): Pair<String, String?>

    /** Posts each object's JSON to url with the headers, and calls its callback with the result. */
    fun sendMultiLog(headers: HashMap<String, String>, url: String, sendObjs: ArrayList<PP3CLogSendObj>)

    companion object {
        val appAuthUrl: String
            get() = PP3CConst.appAuthURL

        val defaultUserAgent: String?
            get() = System.getProperty("http.agent")

        fun getUserInfoUrl(): String = PP3CConst.userInfoURL
    }
}
