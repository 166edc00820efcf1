package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Coroutine helpers: the sum of two contexts, the thread context of a resumption, and exceptions
 * that no coroutine took care of.
 */
public final class CoroutineSupport {
    /**
     * What updateThreadContext returns when it set nothing, so that restoreThreadContext restores
     * nothing.
     */
    public static final Object NO_THREAD_ELEMENTS = new Symbol("NO_THREAD_ELEMENTS");

    private CoroutineSupport() {
    }

    /** element + context: the elements of both; context's wins on a key both have. */
    public static ExecutionContext plusElement(CoroutineElement element, ExecutionContext context) {
        return plus(element, context);
    }

    /** left + right: the elements of both, in order; right's wins on a key both have. */
    public static ExecutionContext plus(ExecutionContext left, ExecutionContext right) {
        LinkedHashMap byKey = new LinkedHashMap();
        for (Object element : left.elements()) {
            byKey.put(((CoroutineElement) element).getKey(), element);
        }
        for (Object element : right.elements()) {
            byKey.put(((CoroutineElement) element).getKey(), element);
        }
        if (byKey.size() == 1) {
            return (CoroutineElement) byKey.values().iterator().next();
        }
        return new Elements(new ArrayList(byKey.values()));
    }

    /**
     * Sets the thread-context elements of context on this thread for a resumption and returns what
     * restoreThreadContext restores afterwards; countOrElement counts them. This runtime has no
     * thread-context elements, so nothing is set and NO_THREAD_ELEMENTS is returned.
     */
    public static Object updateThreadContext(ExecutionContext context, Object countOrElement) {
        return NO_THREAD_ELEMENTS;
    }

    /** Restores what updateThreadContext set; NO_THREAD_ELEMENTS means that nothing was set. */
    public static void restoreThreadContext(ExecutionContext context, Object oldValue) {
    }

    private static final PreHandlerExceptionHandler PRE_HANDLER = new PreHandlerExceptionHandler();

    /**
     * Hands an exception no coroutine took care of to the platform's pre-handler (below API 28),
     * then to this thread's uncaught-exception handler.
     */
    public static void handleCoroutineException(ExecutionContext context, Throwable exception) {
        try {
            PRE_HANDLER.dispatchUncaught(exception);
        } catch (ReflectiveOperationException failure) {
            exception.addSuppressed(failure);
        }
        Thread thread = Thread.currentThread();
        thread.getUncaughtExceptionHandler().uncaughtException(thread, exception);
    }

    /** A context of several elements. */
    static final class Elements implements ExecutionContext {
        private final List elements;

        Elements(List elements) {
            this.elements = Collections.unmodifiableList(elements);
        }

        @Override
        public CoroutineElement get(Object key) {
            for (Object element : this.elements) {
                if (((CoroutineElement) element).getKey().equals(key)) {
                    return (CoroutineElement) element;
                }
            }
            return null;
        }

        @Override
        public List elements() {
            return this.elements;
        }

        @Override
        public String toString() {
            return this.elements.toString();
        }
    }
}
