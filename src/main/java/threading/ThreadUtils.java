/*
 * sleep swallows an interruption but sets the thread's interrupt flag again, so callers can still
 * detect it; the sleep may end early.
 */
package threading;

/** Thread helpers of the light-ID SDK. */
public final class ThreadUtils {
    private ThreadUtils() {
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
