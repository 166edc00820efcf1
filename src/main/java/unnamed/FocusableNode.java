package unnamed;

/**
 * Always active and never deferred. getNode() returns this node as a FocusableNode.
 */
public final class FocusableNode extends BaseNode implements Flaggable {
    @Override
    public final FocusableNode getNode() {
        return this;
    }

    @Override
    public final boolean isActive() {
        return true;
    }

    @Override
    public final boolean isDeferred() {
        return false;
    }
}
