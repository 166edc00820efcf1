package unnamed;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

public final class RootJob extends JobSupport {
    public final boolean handlesException;

    /**
     * handlesException is fixed at construction. It is true only if some owner along the
     * ChildLinkNode chain from this job handles exceptions at that moment, and it never changes
     * afterwards.
     */
    public RootJob() {
        super(true);
        boolean z = true;
        attach(null);
        AtomicReferenceFieldUpdater updater = JobSupport.handleUpdater;
        Handle handle = (Handle) updater.get(this);
        JobNode node;
        if (handle instanceof ChildLinkNode) {
            node = (ChildLinkNode) handle;
        } else {
            node = null;
        }
        // Follow the chain of child handles until some owner handles exceptions
        if (node != null) {
            JobSupport job = node.getOwner();
            while (true) {
                if (job.handlesException()) {
                    this.handlesException = z;
                    return;
                }
                Handle nextHandle = (Handle) updater.get(job);
                JobNode nextNode;
                if (nextHandle instanceof ChildLinkNode) {
                    nextNode = (ChildLinkNode) nextHandle;
                } else {
                    nextNode = null;
                }
                if (nextNode == null) {
                    break;
                }
                job = nextNode.getOwner();
            }
        }
        z = false;
        this.handlesException = z;
    }

    @Override // unnamed.JobSupport
    public final boolean handlesException() {
        return this.handlesException;
    }
}
