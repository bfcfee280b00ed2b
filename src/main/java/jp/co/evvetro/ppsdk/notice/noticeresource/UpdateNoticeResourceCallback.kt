/*
 * Wraps a NoticeResourceManager as a no-argument function so it can be registered as the S3 notice
 * callback. invoke returns false when the notice state is off; otherwise it runs runUpdate and,
 * only on Success, checkUserInfo, and saves "notice_update_last_time" only when both succeed. It
 * returns true after any completed pass, whatever the update result, and false when an exception
 * escapes.
 */
package jp.co.evvetro.ppsdk.notice.noticeresource

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/*
 * 通知リソース更新コールバック
 */
internal class UpdateNoticeResourceCallback(
    manager: NoticeResourceManager
) : FunctionReferenceImpl(
    0,
    manager,
    NoticeResourceManager::class.java,
    "updateNoticeResourceCallback",
    "updateNoticeResourceCallback()Z",
    0
),
    Function0<Any?> {

    override fun invoke(): Any? {
        // The receiver is the manager passed to the constructor, so this cast always targets the
        // instance that registered the callback.
        val self = this.receiver as NoticeResourceManager

        try {
            self.sdkContext.getDebugLogGenerator().generateDebugLog("debug", "通知リソース更新コールバック 開始", null)

            if (!NoticeResourceManager.noticeStateEnabled) {
                self.sdkContext.getDebugLogGenerator()
                    .generateDebugLog("debug", "通知リソースコールバック中断(ステータス)", null)
                return false
            }

            val updateResult = self.runUpdate()
            if (updateResult == UpdateResult.Success) {
                val userInfoChecked = self.checkUserInfo()
                if (userInfoChecked) {
                    // 更新成功のみ時間を記録
                    self.sdkContext.getSharePreferenceAccessor()
                        .putLong(
                            "notice_update_last_time",
                            self.sdkContext.getAppSettingAccessor().getNoticeResourceUpdateTime()
                        )
                }
            }

            self.sdkContext.getDebugLogGenerator().generateDebugLog("debug", "通知リソース更新コールバック 終了", null)
            return true
        } catch (e: Exception) {
            e.message // ログ代替
        }
        return false
    }

}
