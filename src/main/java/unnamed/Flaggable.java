package unnamed;

/** The state of a job that has not completed: whether it is active, and its node list if any. */
public interface Flaggable {
    FocusableNode getNode();

    boolean isActive();
}
