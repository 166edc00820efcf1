package unnamed;

/** The state of a job that is cancelling: rootCause is why; its body has not finished yet. */
public final class CancellingState {
    public final Throwable rootCause;

    public CancellingState(Throwable rootCause) {
        this.rootCause = rootCause;
    }

    /** Whether the job is cancelling: it is whenever it holds a root cause. */
    public final boolean isCancelling() {
        return this.rootCause != null;
    }

    @Override
    public String toString() {
        return "Cancelling[" + this.rootCause + "]";
    }
}
