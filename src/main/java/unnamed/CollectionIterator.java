/*
 * Walks an IndexedArrayMap by index and can remove the entry it last returned; it yields keys when
 * kind is 0 and values for any other kind. The size bound is copied from the map at construction,
 * and only this iterator's own remove changes it.
 */
package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class CollectionIterator implements Iterator {
    public int kind;

    public boolean canRemove;
    public int cursor;
    public int size;

    public IndexedArrayMap source;


    public CollectionIterator(IndexedArrayMap map, int kind) {
        this(map.size);
        this.kind = kind;
        this.source = map;
    }


    public CollectionIterator(int size) {
        this.size = size;
    }

    @Override
    public final boolean hasNext() {
        return this.cursor < this.size;
    }

    @Override
    public final Object next() {

        if (!this.hasNext()) {
            throw new NoSuchElementException();
        }

        int first = this.cursor;
        int second = this.kind;

        Object result;

        var source = this.source;

        switch (second) {

            case 0 -> {
                result = source.keyAt(first);
            }

            default -> {
                result = source.valueAt(first);
            }

        }

        this.cursor++;
        this.canRemove = true;
        return result;
    }

    @Override
    public final void remove() {

        if (!this.canRemove) {
            ThrowHelper.throwIllegalState("Call next() before removing an element.");
            return;
        }

        // Moving the cursor back onto the entry next just returned, and lowering size by one,
        // keeps cursor and bound in step with the map after removeAt. Setting canRemove to false
        // blocks a second remove until next is called again.
        --this.cursor;
        int mode = this.kind;
        switch (mode) {
            case 0:
                (this.source).removeAt(this.cursor);
                break;
            default:
                (this.source).removeAt(this.cursor);
        }

        --this.size;
        this.canRemove = false;

    }

}
