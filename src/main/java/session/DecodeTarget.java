/*
 * Two read-only accessors that AuthSession implements from its parsed licence.
 */
package session;

/** What a licence session gives the authenticator: its service id and its activation payload. */
public interface DecodeTarget {
    String getDataPayload();

    String getSessionId();
}
