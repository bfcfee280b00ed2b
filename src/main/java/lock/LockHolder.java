/*
 * Counts holds on one process-wide lock; every method synchronizes on the class, so hold, release
 * and isHeld see one consistent count across threads.
 */
package lock;

import android.content.Context;

/**
 * Holds the card SDK's one lock: CardManager takes it before it starts an operation, and the
 * operation gives it back once the card backend has answered (or could not be reached). Holds are
 * counted, so getCardArt, which takes a hold without asking ExclusiveLockGuard, gives back only
 * its own and leaves a running operation's hold in place.
 */
public final class LockHolder {

    private static int holds;

    private LockHolder() {
    }

    public static synchronized void hold(Context context) {
        holds++;
    }

    /**
     * A release with no holds is ignored, so an extra release cannot push the count below zero and
     * make a later hold look free.
     */
    public static synchronized void release() {
        if (holds > 0) {
            holds--;
        }
    }

    public static synchronized boolean isHeld() {
        return holds > 0;
    }
}
