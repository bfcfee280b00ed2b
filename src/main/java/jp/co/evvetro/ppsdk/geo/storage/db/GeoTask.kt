/*
 * The base type for one write job on the geo DB.
 */
package jp.co.evvetro.ppsdk.geo.storage.db

/**
 * One write job on the geo DB.
 */
abstract class GeoTask {
    /**
     * PP3GGeoController counts only a result equal to true as success.
     */
    abstract fun saveGeoData(): Any
}
