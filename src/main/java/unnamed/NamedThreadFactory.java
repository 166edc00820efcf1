package unnamed;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Daemon threads named by kind: 0 the driver HTTP watchdogs, 1 the private API timeouts, 2 the
 * server-tracking worker.
 */
public final class NamedThreadFactory implements ThreadFactory {
    private static final AtomicInteger COUNT = new AtomicInteger();
    public final int kind;

    public NamedThreadFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        String name = this.kind == 0 ? "driver-http-watchdog" : this.kind == 1 ? "driver-private-timeout" : "driver-server-tracking";
        Thread thread = new Thread(runnable, name + "-" + COUNT.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    }
}
