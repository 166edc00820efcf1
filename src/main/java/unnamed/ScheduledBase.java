package unnamed;

/** A task of a scheduler: when it was submitted and the context it runs in. */
public abstract class ScheduledBase implements Runnable {
    public final long submissionTime;
    public final Dispatcher taskContext;

    public ScheduledBase(long submissionTime, Dispatcher taskContext) {
        this.submissionTime = submissionTime;
        this.taskContext = taskContext;
    }
}
