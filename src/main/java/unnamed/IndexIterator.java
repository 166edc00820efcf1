/*
 * Yields first, first + step and so on up to finalElement, as ints through nextInt or boxed
 * through next; hasNext is set once in the constructor and cleared only when finalElement itself
 * is returned.
 */
package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

/** Walks an integer progression from first to last (inclusive) by step. */
public final class IndexIterator implements Iterator {
    private final int step;
    private final int finalElement;
    public boolean hasNext;
    private int next;

    public IndexIterator(int first, int last, int step) {
        this.step = step;
        this.finalElement = last;
        // Empty when the step points away from last: first=3, last=1, step=1 gives false.
        this.hasNext = step > 0 ? first <= last : first >= last;
        this.next = this.hasNext ? first : last;
    }

    @Override
    public boolean hasNext() {
        return this.hasNext;
    }

    /**
     * Example first=1, last=5, step=2: returns 1, 3, then 5, which equals finalElement and clears
     * hasNext; one more call throws.
     */
    public int nextInt() {
        int value = this.next;
        if (value != this.finalElement) {
            this.next = value + this.step;
        } else if (this.hasNext) {
            this.hasNext = false;
        } else {
            throw new NoSuchElementException();
        }
        return value;
    }

    @Override
    public Object next() {
        return Integer.valueOf(nextInt());
    }
}
