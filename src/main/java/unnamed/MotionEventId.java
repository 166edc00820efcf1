package unnamed;

import java.util.concurrent.atomic.AtomicLong;

/**
 * The id counter of tracked motion events; the first id is 1.
 */
public final class MotionEventId {
    public static final AtomicLong ID_COUNTER = new AtomicLong(0);
}
