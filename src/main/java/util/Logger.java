/*
 * Makes logging.Logger's static methods callable as util.Logger, and the private constructor
 * blocks instances.
 */
package util;

/** The SDK's logger under its other package name (logging.Logger). */
public final class Logger extends logging.Logger {
    private Logger() {
    }
}
