package unnamed;

public final class SuspendResumeFunction extends ArityLambda implements da {
    public final x1 continuation;

    public SuspendResumeFunction(x1 continuation) {
        super(1);
        this.continuation = continuation;
    }

    /**
     * The cause is ignored. The continuation is always resumed with the same value that is
     * returned.
     */
    @Override
    public final Object e(Object cause) {
        x1 continuation = this.continuation;
        Object unit = UnitResult.INSTANCE;
        continuation.resumeWith(unit);
        return unit;
    }
}
