/*
 * Adds no members; the private constructor keeps it from being instantiated.
 */
package crypto;

/** The SDK's AES helper under its other package name: the same key type and calls as util.CryptoUtil. */
public final class CryptoUtil extends util.CryptoUtil {
    private CryptoUtil() {
    }
}
