package unnamed;

/**
 * Always interactive and never deferred. self() returns this node as a FocusableNode.
 */
public final class FocusableNode extends BaseNode implements Flaggable {
    @Override
    public final FocusableNode self() {
        return this;
    }

    @Override
    public final boolean isInteractive() {
        return true;
    }

    @Override
    public final boolean isDeferred() {
        return false;
    }
}
