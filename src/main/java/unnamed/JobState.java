package unnamed;

/**
 * The link of a child job to its parent: childCancelled tells the parent that the child failed
 * with cause, and answers whether the parent took care of it.
 */
public interface JobState {
    boolean childCancelled(Throwable cause);
}
