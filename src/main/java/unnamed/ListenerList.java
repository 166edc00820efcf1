package unnamed;

import java.util.concurrent.Executor;

/**
 * One listener of a future (task, run on executor) on its stack. EMPTY marks a stack that was
 * already taken to run.
 */
public final class ListenerList {
    public static final ListenerList EMPTY = new ListenerList(null, null);

    public final Runnable task;
    public final Executor executor;
    public ListenerList next;

    public ListenerList(Runnable task, Executor executor) {
        this.task = task;
        this.executor = executor;
    }
}
