/*
 * Implements the compare-and-set and ordered-write operations of AtomicHelper with five reflective
 * field updaters supplied by the caller. Each cas method loops on compareAndSet and only gives up
 * once a plain read shows the field no longer holds the expected value. The two lazySet methods
 * write Waiter fields without a full fence.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

public final class AtomicUpdaterHelper extends AtomicHelper {
    public final AtomicReferenceFieldUpdater headUpdater;
    public final AtomicReferenceFieldUpdater listenersUpdater;
    public final AtomicReferenceFieldUpdater nextUpdater;
    public final AtomicReferenceFieldUpdater threadUpdater;
    public final AtomicReferenceFieldUpdater valueUpdater;

    public AtomicUpdaterHelper(AtomicReferenceFieldUpdater threadUpdater, AtomicReferenceFieldUpdater nextUpdater, AtomicReferenceFieldUpdater headUpdater, AtomicReferenceFieldUpdater listenersUpdater, AtomicReferenceFieldUpdater valueUpdater) {
        this.threadUpdater = threadUpdater;
        this.nextUpdater = nextUpdater;
        this.headUpdater = headUpdater;
        this.listenersUpdater = listenersUpdater;
        this.valueUpdater = valueUpdater;
    }

    @Override
    public final boolean casListeners(ValueHolder holder, ListenerList expectedList) {
        while (!this.listenersUpdater.compareAndSet(holder, expectedList, ListenerList.EMPTY)) {
            if (this.listenersUpdater.get(holder) != expectedList) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final boolean casValue(ValueHolder holder, Object expected, Object v) {
        // The retry continues only while the field still reads as expected, so false always means
        // another value is now in place.
        while (!this.valueUpdater.compareAndSet(holder, expected, v)) {
            if (this.valueUpdater.get(holder) != expected) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final boolean casWaiters(ValueHolder holder, Waiter expectedWaiters, Waiter newWaiters) {
        while (!this.headUpdater.compareAndSet(holder, expectedWaiters, newWaiters)) {
            if (this.headUpdater.get(holder) != expectedWaiters) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final void lazySetNext(Waiter current, Waiter next) {
        // lazySet gives an ordered store that becomes visible eventually, which is cheaper than a
        // volatile write.
        this.nextUpdater.lazySet(current, next);
    }

    @Override
    public final void lazySetThread(Waiter current, Thread newThread) {
        this.threadUpdater.lazySet(current, newThread);
    }
}
