package decode;

/** The decode result type of the SDK's authenticators. */
public class DecodeResult extends session.DecodeResult {
}
