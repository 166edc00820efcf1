package unnamed;

/** The failure of a check whose kind is strict (DeferredError). */
public final class TracedError extends Exception {
    public TracedError(String message) {
        super(message);
    }
}
