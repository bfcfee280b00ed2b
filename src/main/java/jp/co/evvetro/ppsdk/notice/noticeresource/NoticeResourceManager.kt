/*
 * Keeps locally stored notices in step with the notice files listed on S3 for this app. Creating
 * the manager registers a periodic task and an S3 notice callback. Those, and a handler post made
 * when the notice state turns on, each call runUpdate and then checkUserInfo, serialized by the
 * shared companion lock. downloadNoticeResources walks the paged S3 index and the paged DB path
 * list as a merge of two sorted lists: it queues new or changed files, deletes DB rows whose files
 * are gone, then downloads the queue and registers each notice. A conditional-notice flag in
 * private preferences is cleared before each update, set when any kept or downloaded notice has
 * "conditions", and decides whether checkUserInfo calls the user info API.
 */
package jp.co.evvetro.ppsdk.notice.noticeresource

import android.content.Context
import android.os.Handler
import android.os.HandlerThread

import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

import jp.co.evvetro.ppsdk.core.interfaces.PP3CNetworkAccessorIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CS3IndexDataEntity
import jp.co.evvetro.ppsdk.core.interfaces.PP3CS3Obj
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSDKContextIF
import jp.co.evvetro.ppsdk.notice.interfaces.PP3NNoticeContextIF
import jp.co.evvetro.ppsdk.notice.interfaces.PP3NNoticeDBEntity
import jp.co.evvetro.ppsdk.notice.interfaces.PP3NNoticeResourceManagerIF
import jp.co.evvetro.ppsdk.notice.interfaces.PP3NNoticeS3FilePathEntity

import org.json.JSONException
import org.json.JSONObject

/**
 * Both constructor properties are public because the task, the callback and saveExecutionTime
 * reach sdkContext through this instance.
 */
internal class NoticeResourceManager(
    val sdkContext: PP3CSDKContextIF,
    val noticeContext: PP3NNoticeContextIF
) : PP3NNoticeResourceManagerIF {

    /**
     * The task and the callback both hold this instance and call runUpdate on it later, so they
     * depend on the constructor properties being set before this block runs.
     */
    init {
        val noticeResourceCallback = UpdateNoticeResourceCallback(this)

        val noticeResourceTask = UpdateNoticeResourceTask(sdkContext, this)

        val taskManager = sdkContext.getTaskManager()
        taskManager.addTask(noticeResourceTask, true)
        sdkContext.getS3ResourceManager()
            .addNoticeCallback("PP3NNoticeResourceManager_CallBack") { noticeResourceCallback() }
    }

    /**
     * Returns true only if no listing, DB read, delete, download or registration step raised the
     * failure flag; a downloaded notice that fails JSON parsing is logged and skipped without
     * failing. The merge assumes both lists arrive in ascending key order, because it decides
     * between new, stale and matched entries only by comparing the two heads with < and >.
     */
    private fun downloadNoticeResources(): Boolean {
        // s3フォルダパス生成
        val packageName = sdkContext.getApplicationContext().getPackageName()
        // The folder is keyed by the lowercase hex SHA-256 of "android/<package>"; "%02x" turns
        // each signed byte into two hex digits, for example 0x0a becomes "0a", so the hash part is
        // always 64 characters.
        val rawString = "android/$packageName"

        val digestBytes: ByteArray =
            MessageDigest.getInstance("SHA-256").digest(rawString.toByteArray(Charsets.UTF_8))
        val hashPart = digestBytes.joinToString("") { "%02x".format(it) }
        val targetFolder = "ppsdk3-s3/$hashPart/notice/list/"

        var arrFileList: ArrayList<PP3CS3IndexDataEntity> = ArrayList()
        var listTruncated = true
        // Prefix of the current index page; it is prepended to each relative key so the result can
        // be compared with the full paths stored in the DB.
        var basePath = ""

        // DBに登録されているS3上のファイルパスリストが1000件ずつ出てきて、
        // そのリストに含まれるもの以外を配列に格納していく
        var noticeS3FileList: ArrayList<PP3NNoticeS3FilePathEntity>? = null

        var isFailFlag = false // 1つでも失敗したらtrue
        var listIndex = 0 // S3のリスト取得用のindex
        var hasNextIndex = true // DBの登録リストに続きがあるか
        // This holds the last S3 key queued for download or DB path passed, and is passed as the
        // offset for the next DB page.
        var offset: String? = null // DBのリスト取得用のオフセット

        // The app's notice update time is sent as the t query parameter on every S3 request, and
        // runUpdate compares it with the time saved after the last success.
        val lastUpdateTime = sdkContext.getAppSettingAccessor().getNoticeResourceUpdateTime()
        var appFrequencyTime: Long? = null    // 比較用の更新時刻
        val listObj = ArrayList<PP3CS3Obj>()

        // 更新判定用
        var newAppFrequencyTime: Long = 0 // s3から取得したappFreqファイルの更新時刻

        // 全処理で使うS3リクエストにつけるクエリ
        val query = "?t=$lastUpdateTime&uuid=${sdkContext.getUserDataAccessor().getUuid()}"

        // 処理対象のファイルリストと登録されているリストをそれぞれ何件かずつ取得して
        // 1件ずつ処理→対象のファイルリストの残りがなくなったら次のリストを取得→処理

        while (true) {
            // Pages are fetched as index1.json.gz, index2.json.gz and so on, each only after the
            // previous page's files are used up and that page reported itself truncated; a null
            // listing stops the whole sync as a failure.
            if (arrFileList.size == 0 && listTruncated) {
                listIndex++
                val objList = sdkContext.getS3ResourceAccessor().listObjects("$targetFolder" + "index$listIndex.json.gz$query")
                if (objList == null) {
                    isFailFlag = true
                    break
                }

                listTruncated = objList.isTruncated()
                basePath = objList.getPrefix()
                arrFileList = objList.getFiles()
            }

            // The DB list is loaded on the first pass (null) and again whenever the current page
            // is used up and the last page was full; a page shorter than NUMBER_OF_GET_DB marks
            // the end.
            if (noticeS3FileList == null || (noticeS3FileList.size == 0 && hasNextIndex)) {
                noticeS3FileList = noticeContext.getNoticeDBAccessor().getNoticeS3FilePathDataList(offset, NUMBER_OF_GET_DB)
                if (noticeS3FileList == null) {
                    // DBアクセスエラー
                    isFailFlag = true
                    break
                }
                hasNextIndex = noticeS3FileList.size >= NUMBER_OF_GET_DB
            }

            // The loop ends only when both sides are exhausted; until then the side that still has
            // entries keeps driving the branches below.
            if ((arrFileList.size == 0 && !listTruncated) && (noticeS3FileList.size == 0 && !hasNextIndex)) {
                // 処理対象ファイルリストが0かつ残りファイルもなく、DBの登録ファイルリストも0かつ残りファイルもない → 終了
                break
            }

            // Keys ending in "/" are folder entries with no notice, so they are dropped without
            // touching the DB side.
            if (arrFileList.size > 0 && arrFileList[0].getS3Key().endsWith("/")) {
                // 対象のリストの先頭が"/"で終わっている場合はスキップ
                arrFileList.removeAt(0)
                continue
            }

            // Both keys are full paths without the query string, the same form the download
            // callback stores, so a stored path and its S3 file compare equal.
            val currentFileS3Key = if (arrFileList.size > 0) { basePath + arrFileList[0].getS3Key() } else { null }
            val currentDBS3Key = if (noticeS3FileList.size > 0) { noticeS3FileList[0].getNoticeS3FilePath() } else { null }

            // The app frequency file does not take part in the merge: it is queued when nothing is
            // stored locally or the stored time differs from S3's last-modified value, and the DB
            // head is left in place.
            if (currentFileS3Key?.endsWith("appfrequency.json.gz") ?: false) {
                // アプリフリークエンシーファイルの処理

                // 既存のアプリフリークエンシーデータと更新時刻を取得(ローカル)
                val appFreqLocal = noticeContext.getAppFrequencyAccessor().getAppFrequency()
                val appFrequencyTimeLocal = if (appFreqLocal != null) {
                    noticeContext.getAppFrequencyAccessor().getAppFrequencyTime()
                } else {
                    null
                }
                // S3上の更新時刻（ダウンロード後の保存用）
                newAppFrequencyTime = arrFileList[0].getFileLastModified().toLong()
                appFrequencyTime = newAppFrequencyTime

                // アプリフリークエンシーデータない or データあり更新時刻も異なる場合は取得リストに追加
                if (appFreqLocal == null || (appFrequencyTimeLocal != null && appFrequencyTimeLocal != appFrequencyTime)) {
                    listObj.add(
                        PP3CS3Obj(
                            "$basePath${arrFileList[0].getS3Key()}$query",
                            arrFileList[0].getFileLastModified()
                        )
                    )
                }
                // 対象のリストから先頭を削除 & 比較対象なのでDBリスト側の先頭は保持
                arrFileList.removeAt(0)
            } else {
                // 通常ファイルの処理
                if (currentDBS3Key != null && noticeS3FileList[0].getLastUpdateTime().contains("Z")) {
                    // DB上のlastUpdateTimeが日時文字列の場合はミリ秒の数値文字列に置き換える
                    val lastUpdateTime = noticeS3FileList[0].getLastUpdateTime()
                    // A stored time like "1970-01-01T00:00:01.000Z" is rewritten as "1000" so it
                    // can be compared as a string with the millisecond value from S3; a value that
                    // will not parse is replaced with an empty string.
                    val convertedTime = try {
                        val format = SimpleDateFormat(
                            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                            Locale.US
                        )
                        format.timeZone = TimeZone.getTimeZone("UTC")
                        format.parse(lastUpdateTime)?.time?.toString()
                    } catch (e: Exception) {
                        e.message
                        null
                    }
                    noticeS3FileList[0].setLastUpdateTime(convertedTime ?: "")
                }

                // Three-way merge on string order: with S3 head ".../3.json.gz" and DB head
                // ".../5.json.gz", 3 is new and queued; with DB head ".../2.json.gz", 2 has no
                // file and is deleted. The order is lexicographic, so ".../10.json.gz" comes
                // before ".../9.json.gz".
                if (currentFileS3Key != null && (currentDBS3Key == null || currentFileS3Key < currentDBS3Key)) {
                    // DBに登録されていないファイルなのでリストに追加
                    listObj.add(PP3CS3Obj(
                        "$basePath${arrFileList[0].getS3Key()}$query",
                        arrFileList[0].getFileLastModified()
                    ))
                    arrFileList.removeAt(0)
                    offset = currentFileS3Key
                } else if (currentDBS3Key != null && (currentFileS3Key == null || currentFileS3Key > currentDBS3Key)) {
                    // S3上に存在しないDBデータ
                    // -> 不要データなので削除 失敗したら即時終了
                    if (noticeContext.getNoticeDBAccessor().deleteNoticeDataByNoticeS3FilePath(currentDBS3Key)) {
                        noticeS3FileList.removeAt(0)
                        offset = currentDBS3Key
                    } else {
                        isFailFlag = true
                        break
                    }
                } else {
                    // どっちも、それぞれ同じS3のパスを持つ
                    if (arrFileList[0].getFileLastModified() != noticeS3FileList[0].getLastUpdateTime()) {
                        // S3ファイルに更新があるので取得リストに追加
                        listObj.add(PP3CS3Obj(
                            "$basePath${arrFileList[0].getS3Key()}$query",
                            arrFileList[0].getFileLastModified()
                        ))
                        offset = currentFileS3Key
                        arrFileList.removeAt(0)
                        noticeS3FileList.removeAt(0)
                    } else if (!sdkContext.getApplicationContext().getSharedPreferences(
                            PREF_FILE_NAME,
                            Context.MODE_PRIVATE
                        )
                            .getBoolean(PREF_CONDITIONAL_FLAG_KEY, false)
                    ) {
                        // 登録済みの通知データに条件があれば条件付き通知フラグを立てる
                        // 対象データがDBになければ処理失敗
                        val noticeID = arrFileList[0].getS3Key().removeSuffix(".json.gz").toInt()
                        val existNoticeData = noticeContext.getNoticeDBAccessor().getNoticeDataByNoticeID(noticeID)

                        // A path listed in the DB but with no notice row for its ID counts as a
                        // failure and stops the sync.
                        if (existNoticeData != null) {
                            val jsonData = JSONObject(existNoticeData.getNoticeData())
                            if (jsonData.has("conditions")) {
                                sdkContext.getApplicationContext().getSharedPreferences(
                                    PREF_FILE_NAME,
                                    Context.MODE_PRIVATE
                                ).edit().putBoolean(PREF_CONDITIONAL_FLAG_KEY, true).apply()
                            }
                            arrFileList.removeAt(0)
                            noticeS3FileList.removeAt(0)
                            offset = currentDBS3Key
                        } else {
                            isFailFlag = true
                            break
                        }
                    } else {
                        // Prefに条件フラグが登録されていたらスルーでOK
                        arrFileList.removeAt(0)
                        noticeS3FileList.removeAt(0)
                        offset = currentDBS3Key
                    }
                }
            }
        }


        // クロージャ
        val downloadTargetObjectsCallback: (PP3CS3Obj, String?) -> Unit = { s3Obj, result ->

            // どこかのダウンロード処理が失敗したら失敗フラグを立てる
            if (result == null) {
                // The flag is a captured local var, so the return after getMultiObj reflects only
                // the callbacks made before that call returns.
                isFailFlag = true
            } else {
                // アプリフリークエンシーファイルかどうかでパース処理を分ける
                if (s3Obj.getUrl().contains("appfrequency.json.gz")) {
                    // Stored with the S3 time recorded during the merge, so the next run compares
                    // against the same value; a rejected file is only logged.
                    if (!noticeContext.getAppFrequencyAccessor().setAppFrequency(result, newAppFrequencyTime)) {
                        // アプリフリークエンシーの設定は失敗
                        sdkContext.getDebugLogGenerator().generateDebugLog("debug", "異常なアプリフリークエンシーファイル：${s3Obj.getUrl()}", null)
                    }
                } else {
                    try {
                        val jsonData = JSONObject(result)
                        // Only the first entry of "notices" is registered; a missing key or an
                        // empty array throws JSONException, which is caught below as a skipped
                        // file.
                        val infoJson = jsonData.getJSONArray("notices").getJSONObject(0)

                        if (!sdkContext.getApplicationContext().getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE).getBoolean(PREF_CONDITIONAL_FLAG_KEY, false)) {
                            // 条件付き通知フラグが登録済みじゃないときに
                            // 登録対象データに、条件付き通知判定パラメータが含まれていたら条件付き通知があるよフラグを登録
                            if (infoJson.has("conditions")) {
                                sdkContext.getApplicationContext().getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE).edit().putBoolean(
                                    PREF_CONDITIONAL_FLAG_KEY, true).apply()
                            }
                        }

                        // DBに登録するS3ファイルパス(URLから?ごと切り取った残り)を作成
                        val indexQuery = s3Obj.getUrl().indexOf("?")
                        // Dropping everything from "?" keeps the stored path in the form the merge
                        // compares, for example "p/1.json.gz?t=5&uuid=u" becomes "p/1.json.gz".
                        val s3FilePath =  if (indexQuery != -1) {
                            s3Obj.getUrl().substring(0, indexQuery)
                        } else {
                            s3Obj.getUrl()
                        }

                        val noticeInfo = PP3NNoticeDBEntity()
                        noticeInfo.setNoticeID(infoJson.getInt("id"))
                        noticeInfo.setNoticeData(infoJson.toString())
                        noticeInfo.setNoticeS3FilePath(s3FilePath)
                        // The S3 last-modified value is stored as-is, so the next run's string
                        // comparison matches unless the file changes.
                        noticeInfo.setLastUpdateTime(s3Obj.getS3FileLastModified())

                        val insertCount = noticeContext.getNoticeDBAccessor().registerNoticeData(noticeInfo)
                        // A null or zero insert count is treated as a DB failure.
                        if (insertCount == null || insertCount < 1) {
                            // DB登録失敗
                            isFailFlag = true
                        }
                    } catch (e: JSONException) {
                        // JSONException is caught before Exception, so malformed files are only
                        // logged, while any other error such as a DB error fails the sync.
                        sdkContext.getDebugLogGenerator().generateDebugLog("debug", "通知リソースの登録をスキップ(ファイル異常)：${s3Obj}.url", null)
                    } catch (e: Exception) {
                        // DBエラーだったら中断
                        isFailFlag = true
                    }
                }
            }
        }

        // ダウンロード実行
        sdkContext.getS3ResourceAccessor().getMultiObj(listObj, downloadTargetObjectsCallback)

        // ダウンロード処理のクロージャ内で処理失敗しているかどうかを判定
        return !isFailFlag
    }

    /**
     * Holds the companion lock, so the task, the callback and the handler post never sync at the
     * same time, even across instances. Returns NoProcessing when the notice state is off or the
     * app's update time equals "notice_update_last_time"; for example, if both are 5000, nothing
     * runs. Otherwise it clears the conditional flag so it reflects only this run's notices, and
     * returns Success or Failure from the sync.
     */
    fun runUpdate(): UpdateResult {
        var returnValue: UpdateResult = UpdateResult.NoProcessing
        // 排他制御
        synchronized(lock) {
            sdkContext.getDebugLogGenerator().generateDebugLog("debug", "通知リソース更新開始", null)

            // 定期通知機能ステータス確認
            if (!noticeStateEnabled) {
                sdkContext.getDebugLogGenerator().generateDebugLog("debug", "通知リソース更新中断(ステータス)", null)
                return UpdateResult.NoProcessing
            }

            // 前回更新時と更新日時が同じ場合は処理しない
            if (sdkContext.getAppSettingAccessor().getNoticeResourceUpdateTime() == sdkContext.getSharePreferenceAccessor().getLong("notice_update_last_time", 0)) {
                sdkContext.getDebugLogGenerator().generateDebugLog("debug", "通知リソース更新中断(更新日付に変化無し、更新不要)", null)
                return UpdateResult.NoProcessing
            }

            // 条件付き配信フラグ初期化
            sdkContext.getApplicationContext().getSharedPreferences(PREF_FILE_NAME,
                Context.MODE_PRIVATE
            ).edit().putBoolean(PREF_CONDITIONAL_FLAG_KEY, false).apply()

            // 通知リソース更新
            val result = downloadNoticeResources()

            sdkContext.getDebugLogGenerator().generateDebugLog("debug", "通知リソース更新終了", null)

            // 成功したら Success
            returnValue = if (result) { UpdateResult.Success } else { UpdateResult.Failure }
        }
        return returnValue
    }

    /**
     * Returns true with no network call when the conditional flag is unset. Otherwise it requests
     * user info under the lock: "200" with data returns setUserInfo's result, "200" with null data
     * returns true, and any other code is logged and gives false. Callers save
     * "notice_update_last_time" only on true, so a failed fetch leaves it unsaved and the next run
     * syncs again.
     */
    fun checkUserInfo(): Boolean {
        if (sdkContext.getApplicationContext().getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE)
            .getBoolean(PREF_CONDITIONAL_FLAG_KEY, false)) {
            synchronized(lock) {
                // 条件付き通知の対象があるときだけユーザー情報を取得しに行く
                val userInfoUrl = PP3CNetworkAccessorIF.getUserInfoUrl()
                val pair = sdkContext.getNetworkAccessor().requestGetUserInfo(
                    userInfoUrl,
                    sdkContext.getApplicationContext().packageName,
                    sdkContext.getAppSettingAccessor().getAppAuthKey())

                when (pair.first) {
                    "200" -> {
                        if (pair.second != null) {
                            // APIから取得できたuserInfoをDBに保存
                            pair.second?.let {
                                val result = noticeContext.getNoticeUserInfoAccessor()
                                    .setUserInfo(it)

                                if (result) {
                                    return true
                                } else {
                                    return false
                                }
                            }
                        }
                        return true
                    }
                    else -> {
                        sdkContext.getDebugLogGenerator().generateDebugLog("debug", "ユーザー情報取得API 取得失敗(Code:${pair.first}, Data:${pair.second})", null)
                    }
                }
            }
        } else {
            return true
        }

        return false
    }

    /**
     * Reloads the shared notice state and starts an update only on a change from off to on, so
     * repeated calls while it is already on do nothing.
     */
    override fun updateState(sdkThread: HandlerThread) {
        val previousState = noticeStateEnabled
        noticeStateEnabled = noticeContext.getNoticeStateAccessor().getNoticeState()
        Thread.currentThread().name

        // 変更後が enabled のときのみ実行
        if (!previousState && noticeStateEnabled) {
            // HandlerThread.getLooper returns null when the thread is not alive; in that case no
            // update is posted.
            if (sdkThread.looper == null) {
                return
            }
            val handler = Handler(sdkThread.looper)

            // The update runs on the given thread's looper rather than the caller's thread, and
            // any exception it throws is swallowed here.
            handler.post {
                try {
                    Thread.currentThread().name
                    if (runUpdate() == UpdateResult.Success) {
                        if (checkUserInfo()) {
                            // 更新成功のみ時間を記録
                            sdkContext.getSharePreferenceAccessor()
                                .putLong(
                                    "notice_update_last_time",
                                    sdkContext.getAppSettingAccessor().getNoticeResourceUpdateTime()
                                )
                        }
                    }
                } catch (e: Exception) {
                    e.message
                }
            }
        }
    }

    companion object {
        /**
         * Shared by every instance, the task and the callback; it starts false, so the first
         * updateState that reads an enabled state triggers an update.
         */
        var noticeStateEnabled = false
        /**
         * Guards runUpdate and the user info request so only one of them runs at a time across all
         * instances.
         */
        val lock = Object()
        private const val PREF_FILE_NAME = "jp.evvetro.ppsdk3.pp3n_notice_resource"
        private const val PREF_EXECUTION_TIME_KEY = "notice_execution_time"
        /**
         * Conditional-notice flag; runUpdate clears it, and while it is set the merge skips the
         * stored-notice checks and checkUserInfo calls the API.
         */
        private const val PREF_CONDITIONAL_FLAG_KEY = "conditional_notice_flg"
        /**
         * DB page size; a page shorter than this is treated as the last page.
         */
        private const val NUMBER_OF_GET_DB = 1000

        /**
         * Writes the same preference file and key that UpdateNoticeResourceTask reads for its
         * interval check; SharedPreferences.apply updates memory at once and writes to disk
         * asynchronously.
         */
        fun saveExecutionTime(self: NoticeResourceManager, time: Long) {
            self.sdkContext.getApplicationContext().getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE)
                .edit().apply {
                    putLong(PREF_EXECUTION_TIME_KEY, time)
                    apply()
                }
        }
    }
}
