/*
 * Returns the app's default FirebaseApp and creates it only when none of the registered apps has
 * the default name, so repeated calls reuse one instance.
 */
package utils;

import android.app.Application;

import com.google.firebase.FirebaseApp;

import java.util.List;

/**
 * The app's Firebase: init returns the default FirebaseApp, set up from the app's Firebase
 * settings (string resources google_app_id, gcm_defaultSenderId) when it is not yet; its
 * get(FirebaseMessaging.class) gives the FCM instance whose token a card is registered with.
 */
public class FirebaseTokenProvider {

    public FirebaseApp init(Application application) {
        List<FirebaseApp> apps = FirebaseApp.getApps(application);
        for (FirebaseApp app : apps) {
            if (FirebaseApp.DEFAULT_APP_NAME.equals(app.getName())) {
                return app;
            }
        }
        // Reached only when no default app exists, so the default app is never initialized twice.
        return FirebaseApp.initializeApp(application);
    }
}
