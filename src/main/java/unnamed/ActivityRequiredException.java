/*
 * Unchecked exception with the fixed code NO_ACTIVITY; getMessage returns the stored message field
 * rather than a message passed to Throwable.
 */
package unnamed;

public final class ActivityRequiredException extends RuntimeException {
    public final String code;
    public final String message;

    public ActivityRequiredException() {
        this.code = "NO_ACTIVITY";
        this.message = "Launching a URL requires a foreground activity.";
    }

    @Override // java.lang.Throwable
    public final String getMessage() {
        return this.message;
    }
}
