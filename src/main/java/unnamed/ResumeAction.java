/*
 * When run, casts the owner's current value to WindowBackend, removes the stored LayoutListener
 * from it and returns UnitResult.INSTANCE; that value must be a WindowBackend at that moment.
 */
package unnamed;

public final class ResumeAction extends ArityLambda implements Action {
    public final OwnerRef owner;
    public final LayoutListener callback;

    public ResumeAction(OwnerRef ownerRef, LayoutListener callback) {
        super(0);
        this.owner = ownerRef;
        this.callback = callback;
    }

    @Override // unnamed.Action
    public final Object run() {
        WindowBackend registry = (WindowBackend) this.owner.value;
        LayoutListener callback = this.callback;
        registry.removeListener(callback);
        return UnitResult.INSTANCE;
    }
}
