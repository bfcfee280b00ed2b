/*
 * Tells whether a notice resource update ran, and if it did, whether it succeeded.
 */
package jp.co.evvetro.ppsdk.notice.noticeresource

/**
 * Outcome of one notice resource update.
 */
enum class UpdateResult {
    NoProcessing,
    Success,
    Failure
}
