package unnamed;

/**
 * A coded failure. The bridge reports it to Dart as error(code, message); it is unchecked, so the
 * stores and HTTP clients can throw it without a throws clause.
 */
public final class RequestException extends RuntimeException {
    public final String code;

    public RequestException(String code, String message) {
        super(message);
        this.code = code;
    }
}
