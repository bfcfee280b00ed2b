package jp.co.evvetro.ppsdk.core.l2

import android.content.Intent
import android.location.Location
import jp.co.evvetro.ppsdk.core.interfaces.PP3CLocationDBEntity
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSDKContextIF

/**
 * Takes the location a "jp.pp.android.location.changed" intent carries (extra "location") into the
 * location DB while the SDK works.
 */
class LocationUpdater(sdkContext: PP3CSDKContextIF, private val locationManager: LocationManager) :
    SdkFunction(sdkContext) {

    @Suppress("DEPRECATION")
    fun updateLocation(intent: Intent) {
        if (!enabled) return
        val location = intent.getParcelableExtra<Location>(android.location.LocationManager.KEY_LOCATION_CHANGED) ?: return
        locationManager.registerLocation(
            PP3CLocationDBEntity(location.latitude, location.longitude, location.accuracy, location.provider, location.time)
        )
    }
}
