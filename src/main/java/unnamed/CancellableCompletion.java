package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

public final class CancellableCompletion extends AbstractCompletion implements ProducerScope, SendChannel {
    public final BufferedChannel channel;

    public CancellableCompletion(ExecutionContext context, BufferedChannel channel) {
        super(context, true);
        this.channel = channel;
    }

    @Override
    public final void onCancelled(Throwable throwable, boolean handled) {
        // The cause goes to CoroutineSupport.handleCoroutineException only when closeOrCancel
        // returns false and the caller has not handled it.
        boolean closed = this.channel.closeOrCancel(throwable, false);
        if (closed) return;
        if (handled) return;
        CoroutineSupport.handleCoroutineException(this.parentContext, throwable);
    }

    @Override
    public final void onCompleted(Object object) {
        // Completing with a value closes the channel without a cause.
        this.channel.closeOrCancel(null, false);
    }

    // Installs the close handler, or runs it at once when the channel is already closed.
    public final void registerHandler(UnaryFunction handler) {
        // The first CAS installs the handler into an empty slot. Retries happen only while the
        // slot stays null.
        BufferedChannel channel = this.channel;
        AtomicReferenceFieldUpdater updater = BufferedChannel.CLOSE_HANDLER;
        do {
            if (updater.compareAndSet(channel, null, handler)) {
                return;
            }
        } while (updater.get(channel) == null);
        Object current;
        // If the channel is already closed (CLOSE_HANDLER_CLOSED), the slot is swapped to
        // CLOSE_HANDLER_INVOKED and the handler runs once, with channel.getCloseCause().
        while (true) {
            current = updater.get(channel);
            Symbol closed = CloseHandlerMarks.CLOSE_HANDLER_CLOSED;
            if (current != closed) {
                break;
            }
            Symbol invoked = CloseHandlerMarks.CLOSE_HANDLER_INVOKED;
            do {
                if (updater.compareAndSet(channel, closed, invoked)) {
                    handler.invoke(channel.getCloseCause());
                    return;
                }
            } while (updater.get(channel) == closed);
        }
        // CLOSE_HANDLER_INVOKED means an earlier handler already ran. Any other value is a handler
        // still installed. Both throw.
        if (current == CloseHandlerMarks.CLOSE_HANDLER_INVOKED) {
            ThrowHelper.throwIllegalState("Another handler was already registered and successfully invoked");
            return;
        }
        ThrowHelper.throwIllegalStateWith(current, "Another handler is already registered: ");
    }

    @Override
    public final Object trySend(Object object) {
        return this.channel.trySend(object);
    }

    @Override
    public final void cancel(CancellationException cancellationException) {
        Object state = this.getState();
        // Cancellation is ignored when the state is a CompletedWithError or a CancellingState whose
        // isCancelling() is true. A null cause is replaced by a JobCancellationException.
        if (!(state instanceof CompletedWithError) && (!(state instanceof CancellingState) || !((CancellingState) state).isCancelling())) {
            if (cancellationException == null) {
                cancellationException = new JobCancellationException(this.cancellationMessage(), null, this);
            }
            this.cancelInternal(cancellationException);
        }
    }

    @Override
    public final void cancelInternal(CancellationException cancellationException) {
        // The channel is closed with the cause before cancelWithCause runs.
        this.channel.closeOrCancel(cancellationException, true);
        this.cancelWithCause(cancellationException);
    }
}
