/*
 * Pre-draw listener that holds back drawing of the view until the holder's readyToDraw flag is
 * set. It then unregisters itself and clears the holder's listener reference.
 */
package unnamed;

import android.view.ViewTreeObserver;

public final class PreDrawRemover implements ViewTreeObserver.OnPreDrawListener {
    public final PreDrawHolder owner;

    public final ChangeSource view;

    public PreDrawRemover(PreDrawHolder owner, ChangeSource view) {
        this.owner = owner;
        this.view = view;
    }


    @Override // android.view.ViewTreeObserver.OnPreDrawListener
    public final boolean onPreDraw() {
        PreDrawHolder holder = this.owner;
        if (holder.readyToDraw && holder.preDrawListener != null) {
            ViewTreeObserver observer = this.view.getViewTreeObserver();
            observer.removeOnPreDrawListener(this);
            holder.preDrawListener = null;
        }
        // Returning false cancels the current draw pass, so frames are skipped until ready.
        return holder.readyToDraw;
    }
}
