package jp.co.evvetro.ppsdk.core.l2

import android.Manifest
import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.os.Build
import android.os.HandlerThread
import jp.co.evvetro.ppsdk.core.interfaces.PP3CLocationDBEntity
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSDKContextIF
import org.json.JSONObject

/**
 * Takes the location a "jp.pp.android.location.changed" intent carries (extra "location") into the
 * location DB and the logs while the SDK works.
 */
class LocationUpdater(sdkContext: PP3CSDKContextIF, private val locationManager: LocationManager) :
    SdkFunction(sdkContext) {

    /**
     * While the SDK works and the app holds the location permission, the platform sends the locations
     * it gets (the passive provider) to PP3CSDKEventReceiver with that action; otherwise they stop.
     */
    @SuppressLint("MissingPermission")
    override fun updateState(sdkThread: HandlerThread) {
        super.updateState(sdkThread)
        val context = sdkContext.applicationContext
        val platform = context.getSystemService(Context.LOCATION_SERVICE) as android.location.LocationManager
        // The platform fills in the location, so the intent must stay mutable (Android 12 and up).
        val intent = PendingIntent.getBroadcast(
            context, 0, Intent("jp.pp.android.location.changed").setClass(context, PP3CSDKEventReceiver::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
        )
        if (enabled && hasLocationPermission(context)) {
            platform.requestLocationUpdates(android.location.LocationManager.PASSIVE_PROVIDER, 0L, 0f, intent)
        } else {
            platform.removeUpdates(intent)
        }
    }

    @Suppress("DEPRECATION")
    fun updateLocation(intent: Intent) {
        if (!enabled) return
        val location = intent.getParcelableExtra<Location>(android.location.LocationManager.KEY_LOCATION_CHANGED) ?: return
        locationManager.registerLocation(
            PP3CLocationDBEntity(location.latitude, location.longitude, location.accuracy, location.provider, location.time)
        )
        val log = JSONObject()
            .put("type", "location")
            .put("time", System.currentTimeMillis())
            .put("log_idx", sdkContext.sharePreferenceAccessor.logIdx)
            .put("lat", location.latitude)
            .put("lon", location.longitude)
            .put("acc", location.accuracy.toDouble())
            .put("provider", location.provider)
            .put("location_time", location.time)
        sdkContext.logDBAccessor.registerLog("location", log.toString(), false)
    }

    companion object {
        /** Whether the app holds a location permission, which location updates and proximity alerts need. */
        fun hasLocationPermission(context: Context) =
            context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
    }
}
