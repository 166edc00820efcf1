package unnamed;

/**
 * A dispatcher (the element under key CoroutineDispatcher.class): it runs the resumptions of its
 * coroutines.
 */
public abstract class CoroutineDispatcher implements CoroutineElement {
    @Override
    public final Object getKey() {
        return CoroutineDispatcher.class;
    }

    /** Whether a resumption in context must go through dispatch instead of running on the spot. */
    public boolean isDispatchNeeded(ExecutionContext context) {
        return true;
    }

    public abstract void dispatch(ExecutionContext context, Runnable block);
}
