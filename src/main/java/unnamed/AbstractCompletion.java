package unnamed;

/**
 * A coroutine: a job that is also the continuation its body completes. parentContext is the context
 * it was started in, and that context's job is its parent. When the body ends, onCancelled or
 * onCompleted hear of the failure or the value, then afterResume gets the final state.
 */
public abstract class AbstractCompletion extends JobSupport implements ContinuationCaller {
    public final ExecutionContext parentContext;

    public AbstractCompletion(ExecutionContext context, boolean active) {
        super(active);
        this.parentContext = context;
        attach(context != null ? context.get(JobSupport.class) : null);
    }

    /** The context of the body: parentContext with this coroutine as its job. */
    @Override
    public final ExecutionContext getContext() {
        return this.parentContext != null ? CoroutineSupport.plus(this.parentContext, this) : this;
    }

    @Override
    public final void resumeWith(Object result) {
        Object state = result instanceof FailureResult ? new CompletedWithError(((FailureResult) result).exception) : result;
        afterResume(complete(state));
    }

    /** Runs after the body completed the coroutine, with the final state. */
    public void afterResume(Object state) {
        resumeWithException(state);
    }

    /** The coroutine failed or was cancelled with cause; handled: its parent took care of it. */
    public void onCancelled(Throwable cause, boolean handled) {
    }

    /** The coroutine completed with value. */
    public void onCompleted(Object value) {
    }

    @Override
    public final void completed(Object state, boolean handled) {
        if (state instanceof CompletedWithError) {
            onCancelled(((CompletedWithError) state).cause, handled);
        } else {
            onCompleted(state);
        }
    }

    /** A coroutine that is cancelled completes when its body ends. */
    @Override
    public final boolean completesOnCancel() {
        return false;
    }

    @Override
    public String cancellationMessage() {
        return getClass().getSimpleName() + " was cancelled";
    }
}
