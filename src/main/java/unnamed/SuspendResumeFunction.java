/*
 * A one-argument function that ignores its argument, resumes the wrapped continuation with the
 * Unit result, and returns that result.
 */
package unnamed;

public final class SuspendResumeFunction extends ArityLambda implements UnaryFunction {
    public final ResumeOnceContinuation continuation;

    public SuspendResumeFunction(ResumeOnceContinuation continuation) {
        super(1);
        this.continuation = continuation;
    }

    @Override
    public final Object invoke(Object cause) {
        ResumeOnceContinuation continuation = this.continuation;
        Object unit = UnitResult.INSTANCE;
        continuation.resumeWith(unit);
        return unit;
    }
}
