/*
 * Job state with no handler node that records only whether the job is active; it prints as
 * Empty{Active} or Empty{New}.
 */
package unnamed;

public final class EmptyState implements Flaggable {
    public final boolean active;

    public EmptyState(boolean active) {
        this.active = active;
    }

    @Override
    public final FocusableNode getNode() {
        // An empty state has no node to return.
        return null;
    }

    @Override
    public final boolean isActive() {
        return this.active;
    }

    @Override
    public final String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("Empty{");
        stringBuilder.append(this.active ? "Active" : "New");
        stringBuilder.append('}');
        return stringBuilder.toString();
    }
}
