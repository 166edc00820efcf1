package unnamed;

/**
 * The continuation of a compiled suspend function, with its completion and context (the
 * completion's). resumeWith runs invokeSuspend; unless that returns
 * CoroutineMarker.COROUTINE_SUSPENDED, its result (a thrown exception as a FailureResult) resumes
 * the completion, looping up through completions of this kind.
 */
public abstract class BaseContinuation implements ContinuationCaller, ContinuationBase {
    public final ContinuationCaller completion;
    public final ExecutionContext context;

    public BaseContinuation(ContinuationCaller completion) {
        this.completion = completion;
        this.context = completion != null ? completion.getContext() : null;
    }

    public abstract Object invokeSuspend(Object result);

    @Override
    public final ExecutionContext getContext() {
        return this.context;
    }

    @Override
    public final void resumeWith(Object result) {
        BaseContinuation current = this;
        Object param = result;
        while (true) {
            ContinuationCaller completion = current.completion;
            Object outcome;
            try {
                outcome = current.invokeSuspend(param);
                if (outcome == CoroutineMarker.COROUTINE_SUSPENDED) {
                    return;
                }
            } catch (Throwable thrown) {
                outcome = new FailureResult(thrown);
            }
            if (completion instanceof BaseContinuation) {
                current = (BaseContinuation) completion;
                param = outcome;
            } else {
                completion.resumeWith(outcome);
                return;
            }
        }
    }

    @Override
    public ContinuationBase getCallerFrame() {
        return this.completion instanceof ContinuationBase ? (ContinuationBase) this.completion : null;
    }

    @Override
    public String toString() {
        return "Continuation at " + getClass().getName();
    }
}
