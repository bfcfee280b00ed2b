/*
 * Task body that runs an S3 update pass only while S3ResourceManager.enabled is true and the
 * app-auth interval from the remote config has passed, and maps a "0" result to 0 and any other
 * code to 1.
 */
package jp.co.evvetro.ppsdk.core.l2.s3resourcemanager

import android.content.Context
import java.util.Date
import jp.co.evvetro.ppsdk.core.interfaces.PP3CBaseTask
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSDKContextIF

/**
 * S3リソース更新タスク
 *
 */
class UpdateS3ResourceTask(sdkContext: PP3CSDKContextIF)
    : PP3CBaseTask("PP3CS3ResourceManager_UpdateS3ResourceTask") {
    /**
     * SDKコンテキスト
     */
    val sdkContext: PP3CSDKContextIF = sdkContext

    /**
     * タスク実行処理
     *
     * @param context               コンテキスト
     * @return                      処理結果
     */
    override fun doTask(context: Context): Int {

        // S3リソース更新処理実行可能か確認
        if(!S3ResourceManager.enabled) {
            // Being disabled returns 1, the same value as a failed update.
            return 1
        }

        val now = Date()
        val lastUpdateTime = sdkContext.sharePreferenceAccessor.getLong("app_auth_last_time",0)
        // A stored time of 0, or one not earlier than now, skips the interval check, so the update
        // runs.
        if(lastUpdateTime != 0L
            && now.time > lastUpdateTime) {
            // アプリ認証API更新間隔(秒)内の場合は更新しない
            val checkTime = sdkContext.remoteConfigAccessor.getValue("app_auth_api_update_interval",Int::class.java,10800)
            // Example with the default of 10,800 s: last=1,000,000 ms gives 1,000,000 + 10,800,000
            // = 11,800,000; at now=5,000,000 that is in the future, so the task returns without
            // updating.
            if(checkTime != null && lastUpdateTime + (checkTime * 1000L) > now.time) {
                return 1
            }
        }

        val result = S3ResourceUpdater.updateResources(sdkContext, now.time)

        // Both "1002" (no network) and "1042" (geo callback failure) end up as 1.
        if("0" == result) {
            return 0
        }
        return 1
    }
}
