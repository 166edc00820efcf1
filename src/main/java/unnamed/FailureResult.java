package unnamed;

import java.io.Serializable;
import java.util.Objects;

/** Failure variant carrying the concrete throwable. */
public final class FailureResult implements Serializable {
    public final Throwable exception;

    public FailureResult(Throwable exception) {
        this.exception = exception;
    }

    @Override
    public final boolean equals(Object obj) {
        return (obj instanceof FailureResult) && Objects.equals(this.exception, ((FailureResult) obj).exception);
    }

    @Override
    public final int hashCode() {
        // hashCode needs a non-null exception, while equals compares through Objects.equals.
        return this.exception.hashCode();
    }

    @Override
    public final String toString() {
        return "Failure(" + this.exception + ")";
    }
}
