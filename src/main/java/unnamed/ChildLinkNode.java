/*
 * Links a child job to its parent: finishing the node reports the owning job's completion to the
 * parent, and a child's failure may cancel the owner. A CancellationException counts as handled
 * without cancelling anything.
 */
package unnamed;

import java.util.concurrent.CancellationException;

public final class ChildLinkNode extends JobNode implements JobState {
    public final JobSupport parent;

    public ChildLinkNode(JobSupport parent) {
        this.parent = parent;
    }

    @Override
    public final boolean childCancelled(Throwable cause) {
        JobSupport owner = getOwner();
        if (cause instanceof CancellationException) {
            return true;
        }
        // True only when the owner accepts the cancellation and handles the exception itself.
        return owner.cancelImpl(cause) && owner.handlesException();
    }

    @Override
    public final void invoke(Throwable cause) {
        this.parent.childCompleted(getOwner());
    }
}
