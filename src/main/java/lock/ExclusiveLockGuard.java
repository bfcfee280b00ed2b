/*
 * Answers whether a card operation may start by checking that LockHolder has no holds.
 */
package lock;

/**
 * One card operation at a time: the lock is available only while no operation holds it.
 */
public final class ExclusiveLockGuard {

    private ExclusiveLockGuard() {
    }

    public static boolean isAvailable() {
        return !LockHolder.isHeld();
    }
}
