package unnamed;

/** A thread waiting for a future, on its stack. */
public final class Waiter {
    public volatile Thread thread;
    public volatile Waiter next;

    public Waiter(Thread thread) {
        this.thread = thread;
    }
}
