package unnamed;

/**
 * A coroutine-context element, identified by its key.
 */
public abstract class ContextElement {
    public final Object key;

    protected ContextElement(Object key) {
        this.key = key;
    }
}
