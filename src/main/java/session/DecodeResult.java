package session;

/** The last decode result an authenticator keeps (none in this SDK build). */
public class DecodeResult {
}
