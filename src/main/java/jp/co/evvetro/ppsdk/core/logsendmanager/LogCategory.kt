/*
 * Maps each log kind to its log_type in the log DB and its key in the upload body; both are the
 * same word for every kind.
 */
package jp.co.evvetro.ppsdk.core.logsendmanager

/**
 * The kinds of logs: logType is the log DB's log_type, key the list the upload body puts them in.
 */
enum class LogCategory(val logType: String, val key: String) {
    USER("user", "user"),
    DEBUG("debug", "debug"),
    WIFI("wifi", "wifi"),
    LOCATION("location", "location"),
    NOTICE("notice", "notice"),
    GEO("geo", "geo"),
    BEACON("beacon", "beacon")
}
