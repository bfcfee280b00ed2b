/*
 * Holds the notice ID and trigger details recorded for a notice log entry, with equality, hashing
 * and a string form built from all five fields. The single-argument constructor builds a
 * time-triggered entry with no tag or location details. The five-argument constructor takes every
 * field as given. All fields are read-only, so an instance cannot change after construction.
 */
package jp.co.evvetro.ppsdk.notice.notification

import jp.co.evvetro.ppsdk.core.interfaces.PP3CLibraryRelayDataEntity

/**
 * 通知ログ出力用情報
 */
class NoticeLogInfo {
    /** 通知ID        */
    val noticeId: Int

    /** トリガー種別 */
    val triggerKind: String

    /** タグ関連情報   */
    val triggerId: Int?

    /** タグ関連情報(追加)    */
    val triggerTagId: Int?

    /** 位置情報関連情報   */
    val triggerEvent: PP3CLibraryRelayDataEntity.TriggerEventType?

    /**
     * コンストラクタ
     * @param noticeId 通知ID
     */
    constructor (noticeId: Int) {
        this.noticeId = noticeId
        // Time-triggered entries always carry the fixed kind "time", so the trigger fields below
        // stay null.
        this.triggerKind = "time"
        this.triggerId = null
        this.triggerTagId = null
        this.triggerEvent = null
    }

    /**
     * コンストラクタ
     * @param noticeId 通知ID
     * @param triggerKind トリガー種別
     * @param triggerId タグ関連情報
     * @param triggerTagId タグ関連情報(追加)
     * @param triggerEvent 位置情報関連情報
     */
    constructor (noticeId: Int, triggerKind: String, triggerId: Int?, triggerTagId: Int?, triggerEvent: PP3CLibraryRelayDataEntity.TriggerEventType?) {
        this.noticeId = noticeId
        this.triggerKind = triggerKind
        this.triggerId = triggerId
        this.triggerTagId = triggerTagId
        this.triggerEvent = triggerEvent
    }

    /**
     * Two instances are equal only when all five fields match, and a null trigger field matches
     * only another null.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is NoticeLogInfo) return false

        if (noticeId != other.noticeId) return false
        if (triggerKind != other.triggerKind) return false
        if (triggerId != other.triggerId) return false
        if (triggerTagId != other.triggerTagId) return false
        if (triggerEvent != other.triggerEvent) return false

        return true
    }

    override fun hashCode(): Int {
        // Folds the fields in declaration order with multiplier 31 and hashes nulls as 0. For
        // example, noticeId 5 gives 31*5 + "time".hashCode() after the second step, and each null
        // field after that just multiplies the running value by 31.
        var result = noticeId.hashCode()
        result = 31 * result + triggerKind.hashCode()
        result = 31 * result + (triggerId?.hashCode() ?: 0)
        result = 31 * result + (triggerTagId?.hashCode() ?: 0)
        result = 31 * result + (triggerEvent?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "NoticeLogInfo(noticeId=$noticeId, triggerKind=$triggerKind, triggerId=$triggerId, triggerTagId=$triggerTagId, triggerEvent=$triggerEvent)"
    }
}
