package unnamed;

import java.util.concurrent.CancellationException;

/** The cancellation exception of a job; cause is the failure behind it, if any. */
public final class JobCancellationException extends CancellationException {
    public final JobSupport job;

    public JobCancellationException(String message, Throwable cause, JobSupport job) {
        super(message);
        this.job = job;
        if (cause != null) {
            initCause(cause);
        }
    }

    @Override
    public String toString() {
        return super.toString() + "; job=" + this.job;
    }
}
