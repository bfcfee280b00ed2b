/*
 * Turns each proximity alert into a background job: it reads whether the user entered and which
 * area the alert is for, then queues the event for PP3GGeoService.
 */
package jp.co.evvetro.ppsdk.geo.l2

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import androidx.core.app.JobIntentService

/**
 * Receives the platform's proximity alerts for the areas PP3GGeoController registers, and hands
 * each to PP3GGeoService as the area's "enter" or "exit" event.
 */
class PP3GGeoReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // An alert without the entering extra counts as exit.
        val event = if (intent.getBooleanExtra(LocationManager.KEY_PROXIMITY_ENTERING, false)) "enter" else "exit"
        val work = Intent()
            .putExtra(PP3GGeoController.EXTRA_GEO_ID, intent.getIntExtra(PP3GGeoController.EXTRA_GEO_ID, -1))
            .putExtra(PP3GGeoController.EXTRA_GEO_EVENT, event)
        // Enqueued as work under one job id, so the event is handled outside the receiver's short
        // broadcast window.
        JobIntentService.enqueueWork(context, PP3GGeoService::class.java, PP3GGeoService.JOB_ID, work)
    }
}
