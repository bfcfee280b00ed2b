/*
 * Posts a runnable to the main looper of the given context and returns whether it was queued.
 */
package jp.lorlevik.mediation.applovin.obfuscated;

import android.content.Context;
import android.os.Handler;

import androidx.annotation.NonNull;

public class MainThreadPoster {
    public boolean post(@NonNull Context context, @NonNull Runnable runnable) {
        return new Handler(context.getMainLooper()).post(runnable);
    }
}
