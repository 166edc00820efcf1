/*
 * Runs its action when told that UI is being displayed, then removes itself from the owner's
 * renderer listeners; the start callback does nothing.
 */
package unnamed;

public final class DisplayListenerTask implements DisplayListener {
    public final DisplayOwner owner;
    public final Runnable action;

    public DisplayListenerTask(DisplayOwner owner, Runnable action) {
        this.owner = owner;
        this.action = action;
    }

    @Override // unnamed.DisplayListener
    public final void onDisplayed() {
        this.action.run();
        // The action has already run by now; if the owner has no renderer, no removal is
        // attempted.
        io.flutter.embedding.engine.renderer.e flutterRenderer = this.owner.renderer;
        if (flutterRenderer != null) {
            flutterRenderer.a.removeIsDisplayingFlutterUiListener(this);
        }
    }

    @Override // unnamed.DisplayListener
    public final void onStart() {
    }
}
