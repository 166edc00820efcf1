package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

public final class CancellableCompletion extends AbstractCompletion implements a2, rg {
    public final o1 continuation;

    public CancellableCompletion(ExecutionContext context, o1 channel) {
        super(context, true);
        this.continuation = channel;
    }

    @Override
    public final void I(Throwable throwable, boolean handled) {
        // The cause goes to ij.n only when f returns false and the caller has not handled it.
        boolean closed = this.continuation.f(throwable, false);
        if (closed) return;
        if (handled) return;
        ij.n(this.e, throwable);
    }

    @Override
    public final void J(Object object) {
        // Completing with a value closes the channel without a cause.
        this.continuation.f(null, false);
    }

    // Installs the close handler, or runs it at once when the channel is already closed.
    public final void registerHandler(da handler) {
        // The first CAS installs the handler into an empty slot. Retries happen only while the
        // slot stays null.
        o1 channel = this.continuation;
        AtomicReferenceFieldUpdater updater = o1.l;
        do {
            if (updater.compareAndSet(channel, null, handler)) {
                return;
            }
        } while (updater.get(channel) == null);
        Object current;
        // If the channel is already closed (q1.q), the slot is swapped to q1.r and the handler
        // runs once, with channel.k().
        while (true) {
            current = updater.get(channel);
            r9 closed = q1.q;
            if (current != closed) {
                break;
            }
            r9 invoked = q1.r;
            do {
                if (updater.compareAndSet(channel, closed, invoked)) {
                    handler.e(channel.k());
                    return;
                }
            } while (updater.get(channel) == closed);
        }
        // q1.r means an earlier handler already ran. Any other value is a handler still installed.
        // Both throw.
        if (current == q1.r) {
            ThrowHelper.throwIllegalState("Another handler was already registered and successfully invoked");
            return;
        }
        ThrowHelper.throwIllegalStateWith(current, "Another handler is already registered: ");
    }

    @Override
    public final Object b(Object object) {
        return this.continuation.b(object);
    }

    @Override
    public final void d(CancellationException cancellationException) {
        Object state = this.u();
        // Cancellation is ignored when the state is a CompletedWithError or a tb whose c() is
        // true. A null cause is replaced by an nb.
        if (!(state instanceof CompletedWithError) && (!(state instanceof tb) || !((tb) state).c())) {
            if (cancellationException == null) {
                cancellationException = new nb(this.n(), null, this);
            }
            this.l(cancellationException);
        }
    }

    @Override
    public final void l(CancellationException cancellationException) {
        // The channel is closed with the cause before k runs.
        this.continuation.f(cancellationException, true);
        this.k(cancellationException);
    }
}
