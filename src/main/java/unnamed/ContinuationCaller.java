package unnamed;

/**
 * A continuation: resumeWith takes the result of the call it waited for, a value or a
 * FailureResult.
 */
public interface ContinuationCaller {
    ExecutionContext getContext();

    void resumeWith(Object result);
}
