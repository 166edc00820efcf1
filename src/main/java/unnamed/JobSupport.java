package unnamed;

import java.util.ArrayList;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * A job. It is new or active (an EmptyState), may be cancelling (CancellingState), then completes:
 * its final state is a value or a CompletedWithError. Its nodes (JobNode) hear of the cancelling
 * and of the completion. A child hangs on its parent as a ChildLinkNode, kept in the child's
 * parentHandle. A job is the element of its context under key JobSupport.class. It does not wait
 * for its children: when it completes, the children still running are cancelled. State changes are
 * made under the job's lock; nodes and hooks run outside it.
 */
public class JobSupport implements CoroutineElement {
    public static final AtomicReferenceFieldUpdater handleUpdater =
            AtomicReferenceFieldUpdater.newUpdater(JobSupport.class, Object.class, "parentHandle");

    public volatile Object parentHandle;
    private volatile Object state;
    private final ArrayList nodes = new ArrayList();

    public JobSupport(boolean active) {
        this.state = new EmptyState(active);
    }

    @Override
    public final Object getKey() {
        return JobSupport.class;
    }

    /** Hangs this job on parent (a JobSupport; anything else leaves it without a parent). */
    public final void attach(Object parent) {
        if (!(parent instanceof JobSupport)) {
            return;
        }
        ChildLinkNode handle = ((JobSupport) parent).attachChild(this);
        handleUpdater.set(this, handle);
        if (isCompleted()) {
            handle.dispose();
            handleUpdater.set(this, null);
        }
    }

    /** Links child to this job; a child of a job already cancelling or complete is cancelled. */
    public final ChildLinkNode attachChild(JobSupport child) {
        ChildLinkNode node = new ChildLinkNode(child);
        install(node);
        return node;
    }

    /** Adds node; if this job is already cancelling or complete, node is invoked at once. */
    public final void install(JobNode node) {
        node.job = this;
        Object current;
        synchronized (this) {
            current = this.state;
            if (current instanceof Flaggable) {
                this.nodes.add(node);
                return;
            }
        }
        node.invoke(causeOf(current));
    }

    final void remove(JobNode node) {
        synchronized (this) {
            this.nodes.remove(node);
        }
    }

    /** The state: an EmptyState, a CancellingState, or the final value or CompletedWithError. */
    public final Object getState() {
        return this.state;
    }

    public final boolean isCompleted() {
        Object current = this.state;
        return !(current instanceof Flaggable) && !(current instanceof CancellingState);
    }

    /** Whether this job takes care of the failures of its children. */
    public boolean handlesException() {
        return true;
    }

    /** Whether cancelling completes this job at once: it has no body to wait for. */
    public boolean completesOnCancel() {
        return true;
    }

    /** The message of a cancellation exception made for this job. */
    public String cancellationMessage() {
        return "Job was cancelled";
    }

    /**
     * Cancels this job with cause (null: a cancellation exception naming the job). Its parent and
     * nodes hear of it; a job that completesOnCancel then completes. Returns false only when the
     * job had already completed.
     */
    public final boolean cancelImpl(Throwable cause) {
        Throwable rootCause = cause != null ? cause : new JobCancellationException(cancellationMessage(), null, this);
        ArrayList notify;
        synchronized (this) {
            Object current = this.state;
            if (current instanceof CancellingState) {
                return true;
            }
            if (!(current instanceof Flaggable)) {
                return false;
            }
            this.state = new CancellingState(rootCause);
            notify = new ArrayList(this.nodes);
        }
        tellParent(rootCause);
        for (Object node : notify) {
            ((JobNode) node).invoke(rootCause);
        }
        if (completesOnCancel()) {
            resumeWithException(complete(new CompletedWithError(rootCause)));
        }
        return true;
    }

    /** Cancels this job with cause. */
    public final boolean cancelWithCause(CancellationException cause) {
        return cancelImpl(cause);
    }

    /** Cancels this job with cause (the step that cancel takes). */
    public void cancelInternal(CancellationException cause) {
        cancelImpl(cause);
    }

    /** Cancels this job with cause, or with a cancellation exception naming it. */
    public void cancel(CancellationException cause) {
        cancelInternal(cause != null ? cause : new JobCancellationException(cancellationMessage(), null, this));
    }

    /** The parent parentJob was cancelled or completed: this job is cancelled with its cause. */
    public final void childCompleted(JobSupport parentJob) {
        Object parentState = parentJob.getState();
        Throwable cause = causeOf(parentState);
        cancelImpl(cause instanceof CancellationException ? cause
                : new JobCancellationException("Parent job is " + (parentState instanceof CancellingState ? "Cancelling" : "Completed"), cause, parentJob));
    }

    /**
     * Completes this job with proposed (a value or a CompletedWithError) and returns the final
     * state; a cancelling job completes with its cancellation cause, to which a different failure
     * is added as suppressed. The parent hears of a failure, completed runs, then the nodes hear
     * of the end.
     */
    public final Object complete(Object proposed) {
        Object finalState;
        ArrayList notify;
        synchronized (this) {
            Object current = this.state;
            if (current instanceof CancellingState) {
                Throwable rootCause = ((CancellingState) current).rootCause;
                Throwable other = causeOf(proposed);
                if (other != null && other != rootCause && !(other instanceof CancellationException)) {
                    if (rootCause instanceof CancellationException) {
                        rootCause = other;
                    } else {
                        rootCause.addSuppressed(other);
                    }
                }
                finalState = new CompletedWithError(rootCause);
            } else if (current instanceof Flaggable) {
                finalState = proposed;
            } else {
                throw new IllegalStateException("Job " + this + " is already complete, but is being completed with " + proposed);
            }
            this.state = finalState;
            notify = new ArrayList(this.nodes);
            this.nodes.clear();
        }
        Throwable cause = causeOf(finalState);
        boolean handled = cause != null && tellParent(cause);
        completed(finalState, handled);
        Object handle = handleUpdater.get(this);
        if (handle instanceof Handle) {
            ((Handle) handle).dispose();
        }
        for (Object node : notify) {
            ((JobNode) node).invoke(cause);
        }
        return finalState;
    }

    /** Runs when the job completed, before its nodes hear of it; handled: its failure was taken. */
    public void completed(Object state, boolean handled) {
    }

    /**
     * Runs after the job completed by being cancelled, with its final state. A coroutine gets it
     * from afterResume as well.
     */
    public void resumeWithException(Object state) {
    }

    /**
     * Tells the parent that this job failed with cause. True when that failure is taken care of:
     * a cancellation needs no care, any other failure is taken by a parent that handles it.
     */
    private boolean tellParent(Throwable cause) {
        boolean isCancellation = cause instanceof CancellationException;
        Object handle = handleUpdater.get(this);
        if (!(handle instanceof JobState)) {
            return isCancellation;
        }
        return ((JobState) handle).childCancelled(cause) || isCancellation;
    }

    // The failure a state carries: a CancellingState's root cause or a CompletedWithError's cause,
    // else null.
    private static Throwable causeOf(Object state) {
        if (state instanceof CancellingState) {
            return ((CancellingState) state).rootCause;
        }
        return state instanceof CompletedWithError ? ((CompletedWithError) state).cause : null;
    }

    @Override
    public String toString() {
        Object current = this.state;
        String name;
        if (current instanceof Flaggable) {
            name = ((Flaggable) current).isActive() ? "Active" : "New";
        } else if (current instanceof CancellingState) {
            name = "Cancelling";
        } else {
            name = current instanceof CompletedWithError ? "Cancelled" : "Completed";
        }
        return getClass().getSimpleName() + "{" + name + "}@" + ArgumentParser.hashString(this);
    }
}
