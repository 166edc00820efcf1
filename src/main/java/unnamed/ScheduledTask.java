/*
 * Wraps a Runnable with its submission time and Dispatcher. run executes the block, and toString
 * shows the block's class name, its hash string, the time and the dispatcher.
 */
package unnamed;

public final class ScheduledTask extends ScheduledBase {

    public final Runnable block;

    public ScheduledTask(Runnable runnable, long time, Dispatcher taskContext) {
        super(time, taskContext);
        this.block = runnable;
    }

    @Override // java.lang.Runnable
    public final void run() {
        try {
            this.block.run();
        } finally {
            // Dereferences taskContext after the block, whether it finished normally or threw.
            this.taskContext.getClass();
        }
    }

    @Override
    public final String toString() {
        Runnable runnable = this.block;
        return "Task[" + runnable.getClass().getSimpleName() + '@' + ArgumentParser.hashString(runnable) + ", " + this.submissionTime + ", " + this.taskContext + ']';
    }
}
