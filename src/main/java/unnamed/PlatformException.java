package unnamed;

/**
 * An error reply from the other side of a channel.
 */
public final class PlatformException extends RuntimeException {
    public final String code;
    public final Object details;

    public PlatformException(Object details, String code, String message) {
        super(message);
        this.code = code;
        this.details = details;
    }
}
