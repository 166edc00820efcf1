package unnamed;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * A continuation that is resumed at most once, from any thread. The result is kept in state (the
 * updater STATE): a value, or a CompletedWithError for a failure. Then delegate is resumed with it,
 * through its dispatcher when it is a DispatchedContinuation.
 */
public class ResumeOnceContinuation implements ContinuationCaller {
    public static final AtomicReferenceFieldUpdater STATE =
            AtomicReferenceFieldUpdater.newUpdater(ResumeOnceContinuation.class, Object.class, "state");
    private static final Object ACTIVE = new Symbol("Active");

    public volatile Object state = ACTIVE;
    public final ContinuationCaller delegate;

    public ResumeOnceContinuation(ContinuationCaller delegate) {
        this.delegate = delegate;
    }

    @Override
    public final ExecutionContext getContext() {
        return this.delegate.getContext();
    }

    @Override
    public final void resumeWith(Object result) {
        Object update = result instanceof FailureResult ? new CompletedWithError(((FailureResult) result).exception) : result;
        if (!STATE.compareAndSet(this, ACTIVE, update)) {
            throw new IllegalStateException("Already resumed, but proposed with update " + result);
        }
        ContinuationCaller target = this.delegate;
        if (target instanceof DispatchedContinuation) {
            DispatchedContinuation dispatched = (DispatchedContinuation) target;
            ExecutionContext context = dispatched.continuation.context;
            if (dispatched.dispatcher.isDispatchNeeded(context)) {
                dispatched.dispatcher.dispatch(context, () -> DriverSupport.resumeCoroutine(this, target, true));
                return;
            }
            DriverSupport.resumeCoroutine(this, target, true);
            return;
        }
        DriverSupport.resumeCoroutine(this, target, false);
    }

    /** The exception a final state carries, or null. */
    public final Throwable getExceptionalResult(Object state) {
        return state instanceof CompletedWithError ? ((CompletedWithError) state).cause : null;
    }

    /** The value of a final state that carries no exception. */
    public final Object getSuccessfulResult(Object state) {
        return state;
    }
}
