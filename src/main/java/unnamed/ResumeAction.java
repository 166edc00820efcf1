package unnamed;

public final class ResumeAction extends ArityLambda implements Action {
    public final OwnerRef owner;
    public final Callback2 callback;

    public ResumeAction(OwnerRef ownerRef, Callback2 callback) {
        super(0);
        this.owner = ownerRef;
        this.callback = callback;
    }

    @Override // unnamed.Action
    public final Object run() {
        Handler2 registry = (Handler2) this.owner.value;
        Callback2 callback = this.callback;
        registry.removeListener(callback);
        return UnitResult.INSTANCE;
    }
}
