package unnamed;

public final class ResumeAction extends ArityLambda implements Action {
    public final OwnerRef owner;
    public final ResumeCallback callback;

    public ResumeAction(OwnerRef ownerRef, ResumeCallback callback) {
        super(0);
        this.owner = ownerRef;
        this.callback = callback;
    }

    @Override // unnamed.Action
    public final Object invoke() {
        CallbackRegistry registry = (CallbackRegistry) this.owner.value;
        ResumeCallback callback = this.callback;
        registry.handle(callback);
        return UnitResult.INSTANCE;
    }
}
