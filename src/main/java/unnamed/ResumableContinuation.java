/*
 * Completion that resumes a wrapped continuation, first turning a CompletedWithError state into a
 * FailureResult holding its cause. afterResume resumes the continuation directly, while
 * resumeWithException goes through ArgumentParser.intercept and BaseTask.resumeWithResult.
 * getCallerFrame exposes the wrapped continuation.
 */
package unnamed;

public class ResumableContinuation extends AbstractCompletion implements ContinuationBase {

    public final FunctionArityBase continuation;

    public ResumableContinuation(ExecutionContext context, FunctionArityBase continuation) {
        super(context, true);
        this.continuation = continuation;
    }

    @Override // unnamed.AbstractCompletion
    public final void resumeWithException(Object obj) {
        ContinuationCaller continuationCaller = ArgumentParser.intercept(this.continuation);
        // Any other object is passed through unchanged.
        if (obj instanceof CompletedWithError) {
            Throwable th = ((CompletedWithError) obj).cause;
            obj = new FailureResult(th);
        }
        BaseTask.resumeWithResult(continuationCaller, obj);
    }

    @Override // unnamed.AbstractCompletion
    public final void afterResume(Object obj) {
        if (obj instanceof CompletedWithError) {
            Throwable th = ((CompletedWithError) obj).cause;
            obj = new FailureResult(th);
        }
        this.continuation.resumeWith(obj);
    }

    @Override // unnamed.ContinuationBase
    public final ContinuationBase getCallerFrame() {
        FunctionArityBase continuation = this.continuation;
        if (continuation != null) {
            return continuation;
        }
        return null;
    }
}
