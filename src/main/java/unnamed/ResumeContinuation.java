/*
 * Resumes a suspended call on owner: invokeSuspend stores the delivered value, sets the sign bit
 * of stateBits, re-enters owner.run with this continuation and always reports COROUTINE_SUSPENDED.
 */
package unnamed;

public final class ResumeContinuation extends BaseContinuation {
    public final ResumeTarget owner;

    public FlowHolder flow;
    public Object result;
    public Object savedState;
    public int stateBits;
    public SuspendState frame;
    public ResumeTarget pending;
    public JobSupport collector;

    public ResumeContinuation(ResumeTarget owner, BaseContinuation completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object resultValue) {
        result = resultValue;
        stateBits |= Integer.MIN_VALUE;
        owner.run(null, this);
        return CoroutineMarker.COROUTINE_SUSPENDED;
    }
}
