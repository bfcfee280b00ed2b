/*
 * Asks the SDK context's detect notice manager to evaluate a geo trigger event for one relay data
 * entity, and returns its Boolean verdict.
 */
package jp.co.evvetro.ppsdk.notice.notification

import jp.co.evvetro.ppsdk.core.interfaces.PP3CLibraryRelayDataEntity

internal class GeoTriggerCheck(
    private val owner: NoticeNotificationProcManager,
    private val entity: PP3CLibraryRelayDataEntity
) {
    fun check(): Boolean {
        // PP3C側に通知トリガーチェック処理を依頼する
        return owner.sdkContext.detectNoticeManager.triggerEvent(
            PP3CLibraryRelayDataEntity.EventType.geo,
            entity
        )
    }
}
