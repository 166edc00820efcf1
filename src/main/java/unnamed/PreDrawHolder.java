package unnamed;

import android.view.ViewTreeObserver;

/**
 * Holds back the first Android draw of the Flutter view until readyToDraw is set; preDrawListener
 * is the listener doing so, cleared once it is removed.
 */
public final class PreDrawHolder {
    public boolean readyToDraw;
    public ViewTreeObserver.OnPreDrawListener preDrawListener;
}
