/*
 * Reuses the first FirebaseApp already registered for the context, and initializes one from the
 * SDK's application context only when there is none. A second call therefore finds the first app
 * instead of creating another.
 */
package jp.co.evvetro.ppsdk.notice.support.fcm

import android.content.Context
import com.google.firebase.FirebaseApp
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSDKContextIF

/**
 * The app's default FirebaseApp, initialized from its resources when it is not yet; null when the
 * app has no Firebase settings.
 */
internal object FirebaseAppInitializer {
    fun initialize(context: Context, sdkContext: PP3CSDKContextIF): FirebaseApp? {
        return FirebaseApp.getApps(context).firstOrNull() ?: FirebaseApp.initializeApp(sdkContext.applicationContext)
    }
}
