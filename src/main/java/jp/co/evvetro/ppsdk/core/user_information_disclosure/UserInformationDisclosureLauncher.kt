/*
 * Fetches user information disclosure text and opens one of two disclosure screens with it.
 * showDialog and showLowerHalf take the same path and differ only in the activity they start.
 * Unless the repository's type is WebView, a coroutine on the main dispatcher downloads
 * data.json.gz under the repository's URL path on the IO dispatcher. It then parses the text into
 * a DisclosureInfo on the Default dispatcher and starts the activity back on the main thread. If
 * the text is empty or null, the status code is not 2000, content is null or parsing throws,
 * UserInformationDisclosureRepository.defaultInfo is shown instead, so a screen opens even when
 * the fetch fails.
 */
package jp.co.evvetro.ppsdk.core.user_information_disclosure

import android.app.Activity
import android.content.Intent
import android.text.TextUtils

import jp.co.evvetro.ppsdk.core.consts.PP3CUserInformationDisclosureType
import jp.co.evvetro.ppsdk.core.user_information_disclosure.entity.DisclosureInfo
import jp.co.evvetro.ppsdk.core.user_information_disclosure.model.UserInformationDisclosureRepository
import jp.co.evvetro.ppsdk.core.user_information_disclosure.view.PP3CUserInformationDisclosureDialogActivity
import jp.co.evvetro.ppsdk.core.user_information_disclosure.view.PP3CUserInformationDisclosureLowerHalfActivity
import jp.co.evvetro.ppsdk.core.util.JsonFieldReader

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

object UserInformationDisclosureLauncher {

    var completionCallback: (() -> Unit)? = null

    fun showDialog(activity: Activity, repository: UserInformationDisclosureRepository) {

        val launchCallback: (DisclosureInfo) -> Unit = { it ->
            launchDialog(activity, it)
        }

        // For the WebView type the method returns without fetching or showing anything.
        if (repository.getType() != PP3CUserInformationDisclosureType.WebView) {
            // These locals are written inside the IO and Default blocks and read afterwards. Each
            // withContext suspends until its block finishes, so later steps see the finished
            // values.
            var s3entityStr: String? = null
            var info: DisclosureInfo? = null

            CoroutineScope(Dispatchers.Main).launch {
                // 通信(IO)スレッドでサーバーからのレスポンスを同期で処理
                withContext(Dispatchers.IO) {

                    // サーバーから取得
                    val url: String = "${repository.getUrlPath()}/data.json.gz"
                    // repository.requestText forwards to its TextRequest. With GzipTextRequest a
                    // failed request comes back as an empty string rather than null, which the
                    // isEmpty check below maps to the default.
                    s3entityStr = repository.requestText(url)
                }

                // processing
                withContext(Dispatchers.Default) {

                    // If s3entityStr is null, info stays null and the elvis after this block
                    // supplies the default.
                    if (s3entityStr != null) {
                        val jsonStr: String = s3entityStr!!

                        info = if (TextUtils.isEmpty(jsonStr)) {
                            UserInformationDisclosureRepository.defaultInfo()
                        } else {
                            var dInfo: DisclosureInfo? = null
                            try {
                                val jsonObj = JSONObject(jsonStr)
                                // A missing, null or non-2000 status_code all lead to the default.
                                // getInt is reached only once the key is known to be present and
                                // non-null.
                                if (jsonObj.isNull("status_code") || !jsonObj.has("status_code") || 2000 != jsonObj.getInt("status_code")) {
                                    dInfo = UserInformationDisclosureRepository.defaultInfo()
                                } else {
                                    // ステータスコードが取れたらdataを取得
                                    val data = jsonObj.getJSONObject("data")


                                    // title, content, image_url, supplement, link, link_textをセットする
                                    dInfo = DisclosureInfo()
                                    // A missing data object makes getJSONObject throw, and the
                                    // catch below then gives the default.
                                    dInfo.title = JsonFieldReader.readString("title", data)
                                    dInfo.content = JsonFieldReader.readString("content", data)

                                    // When readString yields null for content, the whole result,
                                    // including any title already read, is replaced by the
                                    // default. The remaining fields are read only when content is
                                    // present.
                                    if (dInfo.content == null) {
                                        dInfo = UserInformationDisclosureRepository.defaultInfo()
                                    } else {
                                        dInfo.imageUrl = JsonFieldReader.readString("image_url", data)
                                        dInfo.supplement = JsonFieldReader.readString("supplement", data)
                                        dInfo.linkUrl = JsonFieldReader.readString("link", data)
                                        dInfo.linkText = JsonFieldReader.readString("link_text", data)
                                    }
                                }
                            } catch (e: Exception) {
                                dInfo = UserInformationDisclosureRepository.defaultInfo()
                            }
                            dInfo
                        }
                    } // if let s3entityStr
                }

                // This runs on the main dispatcher again. The elvis covers the null-string case,
                // so launchCallback always receives a DisclosureInfo.
                val i: DisclosureInfo = info ?: UserInformationDisclosureRepository.defaultInfo()
                launchCallback(i)
            }
        }
    }


    /**
     * Same fetch, parse and fallback steps as showDialog, but the result opens the lower-half
     * activity.
     */
    fun showLowerHalf(activity: Activity, repository: UserInformationDisclosureRepository) {

        val launchCallback: (DisclosureInfo) -> Unit = { it ->
            launchLowerHalf(activity, it)
        }

        if (repository.getType() != PP3CUserInformationDisclosureType.WebView) {
            var s3entityStr: String? = null
            var info: DisclosureInfo? = null

            CoroutineScope(Dispatchers.Main).launch {
                // 通信(IO)スレッドでサーバーからのレスポンスを同期で処理
                withContext(Dispatchers.IO) {

                    // サーバーから取得
                    val url: String = "${repository.getUrlPath()}/data.json.gz"
                    s3entityStr = repository.requestText(url)
                }

                // processing
                withContext(Dispatchers.Default) {

                    if (s3entityStr != null) {
                        val jsonStr: String = s3entityStr!!

                        info = if (TextUtils.isEmpty(jsonStr)) {
                            UserInformationDisclosureRepository.defaultInfo()
                        } else {
                            var dInfo: DisclosureInfo? = null
                            try {
                                val jsonObj = JSONObject(jsonStr)
                                if (jsonObj.isNull("status_code") || !jsonObj.has("status_code") || 2000 != jsonObj.getInt("status_code")) {
                                    dInfo = UserInformationDisclosureRepository.defaultInfo()
                                } else {
                                    // ステータスコードが取れたらdataを取得
                                    val data = jsonObj.getJSONObject("data")


                                    // title, content, image_url, supplement, link, link_textをセットする
                                    dInfo = DisclosureInfo()
                                    dInfo.title = JsonFieldReader.readString("title", data)
                                    dInfo.content = JsonFieldReader.readString("content", data)

                                    if (dInfo.content == null) {
                                        dInfo = UserInformationDisclosureRepository.defaultInfo()
                                    } else {
                                        dInfo.imageUrl = JsonFieldReader.readString("image_url", data)
                                        dInfo.supplement = JsonFieldReader.readString("supplement", data)
                                        dInfo.linkUrl = JsonFieldReader.readString("link", data)
                                        dInfo.linkText = JsonFieldReader.readString("link_text", data)
                                    }
                                }
                            } catch (e: Exception) {
                                dInfo = UserInformationDisclosureRepository.defaultInfo()
                            }
                            dInfo
                        }
                    } // if let s3entityStr
                }

                val i: DisclosureInfo = info ?: UserInformationDisclosureRepository.defaultInfo()
                launchCallback(i)
            }
        }
    }

    /**
     * Puts info under the key INTENT_KEY_DATA_ENTITY, which the started activity has to read back
     * by the same key. overridePendingTransition(0, 0) right after startActivity suppresses the
     * opening animation.
     */
    fun launchDialog(activity: Activity, info: DisclosureInfo) {
        val intent = Intent(activity, PP3CUserInformationDisclosureDialogActivity::class.java)
        intent.putExtra("INTENT_KEY_DATA_ENTITY", info)
        activity.startActivity(intent)
        activity.overridePendingTransition(0, 0)
    }

    /**
     * Same as launchDialog except for the target activity.
     */
    fun launchLowerHalf(activity: Activity, info: DisclosureInfo) {
        val intent = Intent(activity, PP3CUserInformationDisclosureLowerHalfActivity::class.java)
        intent.putExtra("INTENT_KEY_DATA_ENTITY", info)
        activity.startActivity(intent)
        activity.overridePendingTransition(0, 0)
    }

}
