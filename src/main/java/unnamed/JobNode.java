package unnamed;

/**
 * A node on a job's list: invoke hears the job's cancellation cause, or null when it completed
 * normally. getOwner is the job; dispose takes the node off its list.
 */
public abstract class JobNode extends BaseNode implements Handle {
    public volatile JobSupport job;
    private volatile boolean removed;

    public final JobSupport getOwner() {
        return this.job;
    }

    public abstract void invoke(Throwable cause);

    @Override
    public final void dispose() {
        this.removed = true;
        JobSupport owner = this.job;
        if (owner != null) {
            owner.remove(this);
        }
    }

    @Override
    public final boolean isDeferred() {
        return this.removed;
    }
}
