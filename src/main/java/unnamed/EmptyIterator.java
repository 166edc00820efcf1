package unnamed;

import java.util.Iterator;

/**
 * An iterator with no elements. hasNext() is always false.
 */
public final class EmptyIterator extends IteratorBase implements Iterator {
    @Override
    public final boolean hasNext() {
        return false;
    }

    @Override
    public final Object next() {
        return null;
    }
}
