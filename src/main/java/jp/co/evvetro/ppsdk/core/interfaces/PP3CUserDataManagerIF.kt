package jp.co.evvetro.ppsdk.core.interfaces

/**
 * The user's segments (from the user info API), by segment key.
 */
interface PP3CUserDataManagerIF {
    val userSegmentAll: Map<String, String>?
}
