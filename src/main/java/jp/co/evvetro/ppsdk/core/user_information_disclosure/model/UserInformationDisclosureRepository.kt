/*
 * Holds the settings for the disclosure feature: its display type, the base URL the launcher
 * fetches from and the TextRequest that performs the download. The base URL is fixed at
 * construction, when init derives a platform path from the app version and builds the URL.
 * getUrlPath returns that stored string. requestText only forwards to the injected TextRequest,
 * and defaultInfo supplies the fallback content the launcher shows on failure.
 */
package jp.co.evvetro.ppsdk.core.user_information_disclosure.model

import android.content.Context

import jp.co.evvetro.ppsdk.core.consts.PP3CConst
import jp.co.evvetro.ppsdk.core.consts.PP3CUserInformationDisclosureType
import jp.co.evvetro.ppsdk.core.network.request.TextRequest
import jp.co.evvetro.ppsdk.core.user_information_disclosure.entity.DisclosureInfo
import jp.co.evvetro.ppsdk.core.util.AppVersionProvider
import jp.co.evvetro.ppsdk.core.util.PathBuilder

class UserInformationDisclosureRepository(
    context: Context,
    private val type: PP3CUserInformationDisclosureType,
    private val request: TextRequest
) : TextRequest {

    private val platformPath: String
    private var urlPath: String = ""

    companion object {
        /**
         * Returns a new instance on each call. Its title means "error" and its content says the
         * network cannot connect and to try again later.
         */
        fun defaultInfo(): DisclosureInfo {
            val info = DisclosureInfo()
            info.title = "エラー"
            info.content = "現在のネットワークは接続できません。" + "\n" + "しばらく経ってから、もう一度接続を試してください。"
            return info
        }
    }

    init {
        val appVersion: String = AppVersionProvider.getAppVersion(context)
        // platformPath must be set before buildUrlPath runs, since the URL is built from it.
        this.platformPath = PathBuilder.build("android/$appVersion")

        buildUrlPath()
    }

    fun getType(): PP3CUserInformationDisclosureType {
        return this.type
    }

    override fun requestText(url: String): String {
        return request.requestText(url)
    }

    /**
     * URLの構築
     */
    fun buildUrlPath() {
        // https://{ドメイン}/ppsdk3/{プラットフォームパス}
        val urlPath = StringBuilder()
        urlPath.append("https://")
        urlPath.append(PP3CConst.userInformationDisclosureDomain)
        urlPath.append("/")
        urlPath.append("ppsdk3")
        urlPath.append("/")
        urlPath.append(this.platformPath)

        this.urlPath = urlPath.toString()
    }

    /**
     * URLパスの取得
     */
    fun getUrlPath(): String {
        return this.urlPath
    }

}
