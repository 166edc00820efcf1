package unnamed;

import java.util.Collections;
import java.util.List;

/** An element of a coroutine context, found under its key. Alone it is a context itself. */
public interface CoroutineElement extends ExecutionContext {
    Object getKey();

    @Override
    default CoroutineElement get(Object key) {
        return getKey().equals(key) ? this : null;
    }

    @Override
    default List elements() {
        return Collections.singletonList(this);
    }
}
