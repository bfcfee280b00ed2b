/*
 * Periodic task that syncs notice resources at most once per interval. doTask returns early when
 * the notice state is off or the last recorded run is within the remote-config interval, which
 * defaults to 86400 seconds. Otherwise it calls runUpdate and then checkUserInfo, saving
 * "notice_update_last_time" only after a successful sync and saving the execution time through the
 * manager. Its preference file and key match the ones saveExecutionTime writes, and doTask returns
 * 1 on every path.
 */
package jp.co.evvetro.ppsdk.notice.noticeresource

import android.content.Context

import java.util.Date

import jp.co.evvetro.ppsdk.core.interfaces.PP3CBaseTask
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSDKContextIF

/*
 * 定期通知リソース更新タスク
 */
internal class UpdateNoticeResourceTask(
    private val sdkContext: PP3CSDKContextIF,
    private val resourceManager: NoticeResourceManager
) : PP3CBaseTask("PP3NNoticeResourceManager_UpdateNoticeResourceTask") {

    override fun doTask(context: Context): Int {
        try {
            sdkContext.getDebugLogGenerator().generateDebugLog("debug", "定期通知リソース更新確認開始", null)


            if (!NoticeResourceManager.noticeStateEnabled) {
                sdkContext.getDebugLogGenerator()
                    .generateDebugLog("debug", "定期通知リソース更新中断(ステータス)", null)
                return 1
            }

            // Compared in milliseconds against the stored execution time; a stored value of 0
            // means no recorded run, so the interval check is skipped.
            val currentTime = Date().time
            val lastExecutionTime =
                resourceManager.sdkContext.getApplicationContext().getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE)
                    .getLong(PREF_EXECUTION_TIME_KEY, 0L)

            if (lastExecutionTime != 0L) {
                // デバッグ設定から実行間隔を取得(デフォルト86400秒)
                val intervalSeconds = sdkContext.getRemoteConfigAccessor()
                    .getValue("debug.notice_resource_update_interval", Int::class.java, 86400) ?: 86400

                // Skips while the run is still inside the window: with a last run at 1,000,000 and
                // the default interval, the window ends at 87,400,000, so a current time of
                // 50,000,000 returns early. If the clock is earlier than the last run, the first
                // test fails and the update runs.
                if (currentTime > lastExecutionTime
                    && (lastExecutionTime + (intervalSeconds * 1000L)) > currentTime
                ) {
                    return 1
                }
            }

            val updateResult = resourceManager.runUpdate()

            updateResult.toString() // ログ出力の代替

            // NoProcessing still checks user info and saves the execution time, while Failure
            // saves neither, so a failed sync is retried on the next run instead of waiting a full
            // interval.
            if (updateResult != UpdateResult.Failure) {
                val userInfoChecked = resourceManager.checkUserInfo()

                if (userInfoChecked) {
                    if (updateResult == UpdateResult.Success) {
                        // 更新成功のみ時間を記録
                        sdkContext.getSharePreferenceAccessor()
                            .putLong(
                                "notice_update_last_time",
                                sdkContext.getAppSettingAccessor().getNoticeResourceUpdateTime()
                            )
                    }
                    // Saved only after checkUserInfo succeeds, so a failed user info fetch lets
                    // the next run retry without waiting.
                    NoticeResourceManager.saveExecutionTime(resourceManager, currentTime)
                }
            }

            sdkContext.getDebugLogGenerator().generateDebugLog("debug", "定期通知リソース更新確認終了", null)

        } catch (e: Exception) {
            e.message // ログ代替
        }
        return 1
    }

    companion object {
        private const val PREF_FILE_NAME = "jp.evvetro.ppsdk3.pp3n_notice_resource"
        private const val PREF_EXECUTION_TIME_KEY = "notice_execution_time"
    }
}
