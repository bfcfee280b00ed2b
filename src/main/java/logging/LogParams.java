/*
 * Immutable key and value pair that prints as "key=value" inside OperationLogger's parameter line.
 */
package logging;

/**
 * One named parameter of a card operation, for the log.
 */
public final class LogParams {

    private final String key;
    private final String value;

    private LogParams(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public static LogParams of(String key, String value) {
        return new LogParams(key, value);
    }

    @Override
    public String toString() {
        // String concatenation prints a null key or value as "null", so of("idm", null) gives
        // "idm=null".
        return key + "=" + value;
    }
}
