package unnamed;

/** A dispatcher (the element under key w3.class): it runs the resumptions of its coroutines. */
public abstract class w3 implements q3 {
    @Override
    public final Object getKey() {
        return w3.class;
    }

    /** Whether a resumption in context must go through dispatch instead of running on the spot. */
    public boolean isDispatchNeeded(ExecutionContext context) {
        return true;
    }

    public abstract void dispatch(ExecutionContext context, Runnable block);
}
