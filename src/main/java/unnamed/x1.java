package unnamed;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * A continuation that is resumed at most once, from any thread. The result is kept in state (the
 * updater i): a value, or a CompletedWithError for a failure. Then delegate is resumed with it,
 * through its dispatcher when it is a b5.
 */
public class x1 implements ContinuationCaller {
    public static final AtomicReferenceFieldUpdater i =
            AtomicReferenceFieldUpdater.newUpdater(x1.class, Object.class, "state");
    private static final Object ACTIVE = new r9("Active");

    public volatile Object state = ACTIVE;
    public final ContinuationCaller delegate;

    public x1(ContinuationCaller delegate) {
        this.delegate = delegate;
    }

    @Override
    public final ExecutionContext getContext() {
        return this.delegate.getContext();
    }

    @Override
    public final void resumeWith(Object result) {
        Object update = result instanceof FailureResult ? new CompletedWithError(((FailureResult) result).exception) : result;
        if (!i.compareAndSet(this, ACTIVE, update)) {
            throw new IllegalStateException("Already resumed, but proposed with update " + result);
        }
        ContinuationCaller target = this.delegate;
        if (target instanceof b5) {
            b5 dispatched = (b5) target;
            ExecutionContext context = dispatched.g.d;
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
    public final Throwable e(Object state) {
        return state instanceof CompletedWithError ? ((CompletedWithError) state).cause : null;
    }

    /** The value of a final state that carries no exception. */
    public final Object f(Object state) {
        return state;
    }
}
