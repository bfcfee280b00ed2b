/*
 * Runs GeoTriggerCheck inside a 27-second coroutine timeout. It returns the Boolean result, or
 * Unit if the time runs out, so callers must tell the two outcomes apart by type.
 */
package jp.co.evvetro.ppsdk.notice.notification

import jp.co.evvetro.ppsdk.core.interfaces.PP3CLibraryRelayDataEntity
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

/**
 * 位置情報通知トリガーチェックのタイムアウト処理待機クラス
 */
internal class TimeoutGeoTriggerCheck
/**
 * コンストラクタ
 * @param owner 呼び出し元の通知処理管理オブジェクト
 * @param entity 通知トリガー判定対象のデータ
 */
    (
    private val owner: NoticeNotificationProcManager,
    private val entity: PP3CLibraryRelayDataEntity
) {
    /**
     * タイムアウト監視開始処理
     */
    suspend fun check(): Any {
        return try {
            // Only a timeout is caught here; any other exception from the check propagates to the
            // caller.
            withTimeout(27000L) { GeoTriggerCheck(owner, entity).check() }
        } catch (e: TimeoutCancellationException) {
            // タイムアウト時はUnitを返す
            Unit
        }
    }
}
