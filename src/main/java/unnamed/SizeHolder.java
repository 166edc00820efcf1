/*
 * Holds a volatile int that the static updater, bound to it by field name, changes atomically.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

public class SizeHolder {
   public static final AtomicIntegerFieldUpdater sizeUpdater = AtomicIntegerFieldUpdater.newUpdater(SizeHolder.class, "_size$volatile");
   private volatile int _size$volatile;
}
