package unnamed;

/**
 * The continuation of a compiled suspend function, with its completion (c) and context (d, the
 * completion's). resumeWith runs invokeSuspend; unless that returns
 * CoroutineMarker.COROUTINE_SUSPENDED, its result (a thrown exception as a FailureResult) resumes
 * the completion, looping up through completions of this kind.
 */
public abstract class BaseContinuation implements ContinuationCaller, ContinuationBase {
    public final ContinuationCaller c;
    public final ExecutionContext d;

    public BaseContinuation(ContinuationCaller completion) {
        this.c = completion;
        this.d = completion != null ? completion.getContext() : null;
    }

    public abstract Object invokeSuspend(Object result);

    @Override
    public final ExecutionContext getContext() {
        return this.d;
    }

    @Override
    public final void resumeWith(Object result) {
        BaseContinuation current = this;
        Object param = result;
        while (true) {
            ContinuationCaller completion = current.c;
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
        return this.c instanceof ContinuationBase ? (ContinuationBase) this.c : null;
    }

    @Override
    public String toString() {
        return "Continuation at " + getClass().getName();
    }
}
