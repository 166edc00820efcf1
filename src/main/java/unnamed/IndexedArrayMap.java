package unnamed;

import java.util.Arrays;
import java.util.Objects;

/**
 * A map kept in two parallel arrays in insertion order, read and removed by index: keyAt gives the
 * key at an index, valueAt the value and removeAt removes the entry. size is the size.
 */
public class IndexedArrayMap {
    public int size;
    private Object[] keys = new Object[4];
    private Object[] values = new Object[4];

    /** Sets the value of key, or adds the entry at the end; returns the old value or null. */
    public Object put(Object key, Object value) {
        for (int index = 0; index < this.size; index++) {
            if (Objects.equals(this.keys[index], key)) {
                Object old = this.values[index];
                this.values[index] = value;
                return old;
            }
        }
        if (this.size == this.keys.length) {
            this.keys = Arrays.copyOf(this.keys, this.size * 2);
            this.values = Arrays.copyOf(this.values, this.size * 2);
        }
        this.keys[this.size] = key;
        this.values[this.size] = value;
        this.size++;
        return null;
    }

    public Object keyAt(int index) {
        Objects.checkIndex(index, this.size);
        return this.keys[index];
    }

    public Object valueAt(int index) {
        Objects.checkIndex(index, this.size);
        return this.values[index];
    }

    /** Removes the entry at index and returns its value; later entries move down by one. */
    public Object removeAt(int index) {
        Objects.checkIndex(index, this.size);
        Object old = this.values[index];
        System.arraycopy(this.keys, index + 1, this.keys, index, this.size - index - 1);
        System.arraycopy(this.values, index + 1, this.values, index, this.size - index - 1);
        this.size--;
        this.keys[this.size] = null;
        this.values[this.size] = null;
        return old;
    }
}
