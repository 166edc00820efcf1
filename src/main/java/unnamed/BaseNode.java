package unnamed;

/** A node of a job's lists. Its text is its class's simple name and identity hash. */
public abstract class BaseNode {
    /** Whether the node was removed from its list. */
    public abstract boolean isDeferred();

    @Override
    public String toString() {
        return new LazyPropertyReference(this).run() + "@" + ArgumentParser.hashString(this);
    }
}
