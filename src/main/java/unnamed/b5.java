package unnamed;

/**
 * A continuation (g) that its dispatcher resumes. i counts the thread-context elements of g's
 * context; this runtime has none.
 */
public final class b5 implements ContinuationCaller {
    public final w3 dispatcher;
    public final BaseContinuation g;
    public final Object i;

    public b5(w3 dispatcher, BaseContinuation continuation) {
        this.dispatcher = dispatcher;
        this.g = continuation;
        this.i = 0;
    }

    @Override
    public final ExecutionContext getContext() {
        return this.g.d;
    }

    /** Resumes g with result, through the dispatcher when that one asks for it. */
    @Override
    public final void resumeWith(Object result) {
        ExecutionContext context = this.g.d;
        if (this.dispatcher.isDispatchNeeded(context)) {
            this.dispatcher.dispatch(context, () -> this.g.resumeWith(result));
        } else {
            this.g.resumeWith(result);
        }
    }

    @Override
    public String toString() {
        return "DispatchedContinuation[" + this.dispatcher + ", " + this.g + "]";
    }
}
