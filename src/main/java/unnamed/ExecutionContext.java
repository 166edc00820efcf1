package unnamed;

import java.util.List;

/** A coroutine context: a set of elements (CoroutineElement), at most one under each key. */
public interface ExecutionContext {
    /** The element under key, or null. */
    CoroutineElement get(Object key);

    /** The elements, in order. */
    List elements();
}
