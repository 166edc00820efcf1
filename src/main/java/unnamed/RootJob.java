package unnamed;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

public final class RootJob extends Collector {
    public final boolean completed;

    /**
     * completed is fixed at construction. It is true only if some owner along the ChildHandle
     * chain from this job reports isCompleted at that moment, and it never changes afterwards.
     */
    public RootJob() {
        super(true);
        boolean z = true;
        attach(null);
        AtomicReferenceFieldUpdater updater = Collector.handleUpdater;
        Handle handle = (Handle) updater.get(this);
        JobNode node;
        if (handle instanceof ChildHandle) {
            node = (ChildHandle) handle;
        } else {
            node = null;
        }
        // Follow the chain of child handles until some owner reports completion
        if (node != null) {
            Collector job = node.owner();
            while (true) {
                if (job.isCompleted()) {
                    this.completed = z;
                    return;
                }
                Handle nextHandle = (Handle) updater.get(job);
                JobNode nextNode;
                if (nextHandle instanceof ChildHandle) {
                    nextNode = (ChildHandle) nextHandle;
                } else {
                    nextNode = null;
                }
                if (nextNode == null) {
                    break;
                }
                job = nextNode.owner();
            }
        }
        z = false;
        this.completed = z;
    }

    @Override // unnamed.Collector
    public final boolean isCompleted() {
        return this.completed;
    }
}
