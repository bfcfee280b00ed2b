/*
 * Extends HashMap so a parsed condition is used directly as a map, with andOr kept beside its
 * entries.
 */
package jp.co.evvetro.ppsdk.notice.notification

/**
 * One item of a notice's "segments" condition: segment key (without "sk_") to the allowed values,
 * with "AND" or "OR" as andOr.
 */
internal class SegmentCondition : HashMap<String, Array<String>>() {
    var andOr: String? = null
}
