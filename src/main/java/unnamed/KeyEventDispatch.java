package unnamed;

import android.view.KeyEvent;

/**
 * One key event in flight among its responders. When the last responder reports and none consumed
 * it, the event goes to the fallback handler.
 */
public final class KeyEventDispatch {
    /** Receives a key event no responder consumed. */
    public interface Fallback {
        void handle(KeyEvent event);
    }

    public final KeyEvent event;
    public final Fallback fallbackHandler;
    public int pendingCallbacks;
    public boolean consumed;

    public KeyEventDispatch(KeyEvent event, int pendingCallbacks, Fallback fallbackHandler) {
        this.event = event;
        this.pendingCallbacks = pendingCallbacks;
        this.fallbackHandler = fallbackHandler;
    }
}
