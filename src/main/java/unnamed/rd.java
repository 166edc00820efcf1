package unnamed;

import java.util.concurrent.atomic.AtomicLong;

/**
 * The id counter of tracked motion events; the first id is 1.
 */
public final class rd {
    public static final AtomicLong a = new AtomicLong(0);
}
