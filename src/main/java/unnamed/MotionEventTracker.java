package unnamed;

import android.util.LongSparseArray;

import java.util.PriorityQueue;

/**
 * A merged class selected by variant. Variant 10 is the process-wide motion-event tracker
 * (instance): eventsById maps tracked event ids to MotionEvent copies, and unusedEvents queues the
 * ids in ascending order.
 */
public final class MotionEventTracker {
    public static MotionEventTracker instance;
    public final int variant;
    public final Object eventsById;
    public final Object unusedEvents;

    public MotionEventTracker(int variant) {
        this.variant = variant;
        this.eventsById = new LongSparseArray();
        this.unusedEvents = new PriorityQueue();
    }
}
