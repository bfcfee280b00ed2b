/*
 * The base type for one unit of work on the notice DB, returning a result the caller casts.
 */
package jp.co.evvetro.ppsdk.notice.db

/**
 * One unit of work on the notice DB. Each task opens its helper, runs under NoticeDbStore.lock and
 * closes the helper again.
 */
internal abstract class DbTask {
    abstract fun execute(): Any?
}
