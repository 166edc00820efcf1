package unnamed;

import java.util.Iterator;

/** An iterator seen as a sequence; it can be iterated only once. */
public final class IteratorSequence implements Iterable {
    private Iterator source;

    public IteratorSequence(Iterator source) {
        this.source = source;
    }

    public synchronized Iterator iterator() {
        Iterator iterator = this.source;
        if (iterator == null) {
            throw new IllegalStateException("This sequence can be consumed only once.");
        }
        this.source = null;
        return iterator;
    }
}
