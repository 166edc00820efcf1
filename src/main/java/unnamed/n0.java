package unnamed;

import android.util.LongSparseArray;

import java.util.PriorityQueue;

/**
 * A merged class selected by variant. Variant 10 is the process-wide motion-event tracker (g):
 * d maps tracked event ids to MotionEvent copies, and e queues the ids in ascending order.
 */
public final class n0 {
    public static n0 g;
    public final int variant;
    public final Object d;
    public final Object e;

    public n0(int variant) {
        this.variant = variant;
        this.d = new LongSparseArray();
        this.e = new PriorityQueue();
    }
}
