package unnamed;

import java.util.List;

/** A coroutine context: a set of elements (q3), at most one under each key. */
public interface ExecutionContext {
    /** The element under key, or null. */
    q3 get(Object key);

    /** The elements, in order. */
    List elements();
}
