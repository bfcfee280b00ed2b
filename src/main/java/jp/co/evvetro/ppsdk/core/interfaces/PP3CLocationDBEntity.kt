package jp.co.evvetro.ppsdk.core.interfaces

/**
 * One location of the location DB.
 */
class PP3CLocationDBEntity(
    val latitude: Double,
    val longitude: Double,
    val accuracy: Float,
    val provider: String?,
    val locationTime: Long
)
