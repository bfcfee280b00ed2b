/*
 * Stands in for the Firebase installations service (a Google server that can't be had), which
 * gives each app installation its id (FID) and the auth token FCM asks with. The id and tokens are
 * made here and kept in the app's preferences; FirebaseMessaging gets this instance through
 * LocalInstallationsRegistrar (the manifest's ComponentDiscoveryService).
 */
package firebase;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.installations.FirebaseInstallationsApi;
import com.google.firebase.installations.InstallationTokenResult;
import com.google.firebase.installations.internal.FidListener;
import com.google.firebase.installations.internal.FidListenerHandle;

import java.security.SecureRandom;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocalInstallations implements FirebaseInstallationsApi {

    private static final long TOKEN_LIFETIME_SECONDS = 3600;

    private final SharedPreferences store;
    private final SecureRandom random = new SecureRandom();
    private final List<FidListener> listeners = new CopyOnWriteArrayList<>();

    public LocalInstallations(Context context, String appName) {
        store = context.getSharedPreferences("firebase_installation." + appName, Context.MODE_PRIVATE);
    }

    @Override
    public synchronized Task<String> getId() {
        String fid = store.getString("fid", null);
        if (fid == null) {
            fid = randomText(16);
            store.edit().putString("fid", fid).remove("token").apply();
            for (FidListener listener : listeners) {
                listener.onFidChanged(fid);
            }
        }
        return Tasks.forResult(fid);
    }

    @Override
    public synchronized Task<InstallationTokenResult> getToken(boolean forceRefresh) {
        getId();
        long now = System.currentTimeMillis() / 1000;
        String token = store.getString("token", null);
        long created = store.getLong("created", 0);
        if (forceRefresh || token == null || now >= created + TOKEN_LIFETIME_SECONDS) {
            token = randomText(32);
            created = now;
            store.edit().putString("token", token).putLong("created", created).apply();
        }
        return Tasks.forResult(InstallationTokenResult.builder()
                .setToken(token)
                .setTokenCreationTimestamp(created)
                .setTokenExpirationTimestamp(TOKEN_LIFETIME_SECONDS)
                .build());
    }

    @Override
    public synchronized Task<Void> delete() {
        store.edit().clear().apply();
        return Tasks.forResult(null);
    }

    @Override
    public FidListenerHandle registerFidListener(FidListener listener) {
        listeners.add(listener);
        return () -> listeners.remove(listener);
    }

    private String randomText(int bytes) {
        byte[] data = new byte[bytes];
        random.nextBytes(data);
        return Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
