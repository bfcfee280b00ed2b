package lock;

import android.content.Context;

/**
 * Holds the card SDK's one lock: CardManager takes it before it starts an operation, and the
 * operation gives it back once the card backend has answered (or could not be reached).
 */
public final class LockHolder {

    private static Context holder;

    private LockHolder() {
    }

    public static synchronized void hold(Context context) {
        holder = context;
    }

    public static synchronized void release() {
        holder = null;
    }

    public static synchronized boolean isHeld() {
        return holder != null;
    }
}
