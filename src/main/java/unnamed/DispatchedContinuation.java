package unnamed;

/**
 * A continuation that its dispatcher resumes. countOrElement counts the thread-context elements
 * of the continuation's context; this runtime has none.
 */
public final class DispatchedContinuation implements ContinuationCaller {
    public final CoroutineDispatcher dispatcher;
    public final BaseContinuation continuation;
    public final Object countOrElement;

    public DispatchedContinuation(CoroutineDispatcher dispatcher, BaseContinuation continuation) {
        this.dispatcher = dispatcher;
        this.continuation = continuation;
        this.countOrElement = 0;
    }

    @Override
    public final ExecutionContext getContext() {
        return this.continuation.context;
    }

    /** Resumes continuation with result, through the dispatcher when that one asks for it. */
    @Override
    public final void resumeWith(Object result) {
        ExecutionContext context = this.continuation.context;
        if (this.dispatcher.isDispatchNeeded(context)) {
            this.dispatcher.dispatch(context, () -> this.continuation.resumeWith(result));
        } else {
            this.continuation.resumeWith(result);
        }
    }

    @Override
    public String toString() {
        return "DispatchedContinuation[" + this.dispatcher + ", " + this.continuation + "]";
    }
}
