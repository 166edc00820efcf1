/*
 * Counts down one dispatch's outstanding callbacks. Each callback reports once whether it consumed
 * the key event, and the consumed flags are OR-ed into the dispatch.
 */
package unnamed;

public final class KeyEventHandledCallback {
    public final KeyEventDispatch owner;
    public boolean handled;

    public KeyEventHandledCallback(KeyEventDispatch owner) {
        this.owner = owner;
        this.handled = false;
    }

    public final void complete(boolean consumed) {
        // A second call on the same callback skips the decrement and reaches the illegal-state
        // throw.
        if (!this.handled) {
            this.handled = true;
            KeyEventDispatch dispatch = this.owner;
            int remaining = dispatch.pendingCallbacks - 1;
            dispatch.pendingCallbacks = remaining;
            boolean anyConsumed = dispatch.consumed | consumed;
            dispatch.consumed = anyConsumed;
            // Once every callback has reported and none consumed the event, pass it on.
            if (remaining == 0 && !anyConsumed) {
                dispatch.fallbackHandler.handle(dispatch.event);
                return;
            }
            return;
        }
        ThrowHelper.throwIllegalState("The onKeyEventHandledCallback should be called exactly once.");
    }

}
