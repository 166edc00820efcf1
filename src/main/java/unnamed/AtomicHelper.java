package unnamed;

/**
 * The base of two kinds of helper, plus static helpers. The compare-and-set steps of a resolvable
 * future (ValueHolder) lock on the holder here; AtomicUpdaterHelper does them with field updaters.
 * withLabel and execute check a value: this base holds none, so it passes every condition and
 * yields null; DeferredError is the failed check.
 */
public abstract class AtomicHelper {
    /** Sets the holder's listeners to ListenerList.EMPTY if they are still expected. */
    public boolean casListeners(ValueHolder holder, ListenerList expected) {
        synchronized (holder) {
            if (holder.listeners != expected) {
                return false;
            }
            holder.listeners = ListenerList.EMPTY;
            return true;
        }
    }

    public boolean casValue(ValueHolder holder, Object expected, Object value) {
        synchronized (holder) {
            if (holder.value != expected) {
                return false;
            }
            holder.value = value;
            return true;
        }
    }

    public boolean casWaiters(ValueHolder holder, Waiter expected, Waiter waiters) {
        synchronized (holder) {
            if (holder.waiters != expected) {
                return false;
            }
            holder.waiters = waiters;
            return true;
        }
    }

    public void lazySetNext(Waiter waiter, Waiter next) {
        waiter.next = next;
    }

    public void lazySetThread(Waiter waiter, Thread thread) {
        waiter.thread = thread;
    }

    /** The check that also requires condition, labelled message when it fails. */
    public AtomicHelper withLabel(String message, UnaryFunction condition) {
        return this;
    }

    /** The checked value, or the failure the check's kind asks for. */
    public Object execute() {
        return null;
    }

    /**
     * Records the context to restore for an undispatched completion of continuation. Only
     * thread-context elements need one, and this runtime has none
     * (CoroutineSupport.updateThreadContext always returns CoroutineSupport.NO_THREAD_ELEMENTS), so
     * there is nothing to record.
     */
    public static void recordUndispatchedContext(BaseContinuation continuation, ExecutionContext context) {
    }

    /** Reads the stream to its end (InputStream.readAllBytes needs API 33). */
    public static byte[] readBytes(java.io.InputStream input) throws java.io.IOException {
        java.io.ByteArrayOutputStream output = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = input.read(buffer)) >= 0) {
            output.write(buffer, 0, count);
        }
        return output.toByteArray();
    }
}
