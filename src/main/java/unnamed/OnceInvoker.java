/*
 * Wraps a completion handler behind an atomic int flag that starts at 0, so concurrent and
 * repeated invoke calls cannot reach the handler twice.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

/** Forwards only the first failure to its handler. */
public final class OnceInvoker extends JobNode {
    public static final AtomicIntegerFieldUpdater invokedUpdater =
            AtomicIntegerFieldUpdater.newUpdater(OnceInvoker.class, "_invoked$volatile");
    private volatile int _invoked$volatile;
    public final UnaryFunction handler;

    public OnceInvoker(UnaryFunction completionHandler) {
        this.handler = completionHandler;
    }

    @Override // unnamed.JobNode
    public final void invoke(Throwable throwable) {
        // Exactly one caller wins the switch from 0 to 1, even across threads; every later call is
        // dropped, whatever throwable it carries.
        if (invokedUpdater.compareAndSet(this, 0, 1)) {
            this.handler.invoke(throwable);
        }
    }
}
