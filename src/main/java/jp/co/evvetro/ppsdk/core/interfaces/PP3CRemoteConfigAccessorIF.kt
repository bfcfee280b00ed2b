package jp.co.evvetro.ppsdk.core.interfaces

/**
 * The remote config the SDK downloaded: values by key, and which object and update time it came from.
 */
interface PP3CRemoteConfigAccessorIF {
    fun <T> getValue(key: String, clazz: Class<T>, defaultValue: T): T?
    fun getS3key(): String?
    fun getUpdateTime(): Long
    fun updateRemoteConfig(s3key: String, updateTime: Long, json: String)
}
