/*
 * Initializes a FirebaseApp lazily through FirebaseAppInitializer and caches it in this provider
 * instance, under a lock that all instances share.
 */
package jp.co.evvetro.ppsdk.notice.support.fcm

import android.content.Context
import com.google.firebase.FirebaseApp
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSDKContextIF

internal class FirebaseAppProvider {

    companion object {
        /**
         * The lock lives in the companion, so it covers every provider, even though each provider
         * caches its own app.
         */
        private val LOCK = Any()
    }

    private var firebaseApp: FirebaseApp? = null

    fun getFirebaseApp(
        context: Context,
        sdkContext: PP3CSDKContextIF,
    ): FirebaseApp {
        return synchronized(LOCK) {
            val currentApp = firebaseApp
            if (currentApp != null) {
                currentApp
            } else {
                val newApp = FirebaseAppInitializer.initialize(context, sdkContext)
                firebaseApp = newApp
                newApp as FirebaseApp
            }
        }
    }
}
