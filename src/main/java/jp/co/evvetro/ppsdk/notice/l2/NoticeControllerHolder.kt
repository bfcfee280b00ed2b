/*
 * Gives the notice receiver the process-wide controller.
 */
package jp.co.evvetro.ppsdk.notice.l2

/**
 * Where the notice receiver finds the controller.
 */
object NoticeControllerHolder {
    fun get(): PP3NNoticeController = PP3NNoticeController.getInstance()
}
