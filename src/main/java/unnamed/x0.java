package unnamed;

import java.util.Arrays;
import java.util.Objects;

/**
 * A map kept in two parallel arrays in insertion order, read and removed by index: g gives the key
 * at an index, k the value and i removes the entry. e is the size.
 */
public class x0 {
    public int e;
    private Object[] keys = new Object[4];
    private Object[] values = new Object[4];

    /** Sets the value of key, or adds the entry at the end; returns the old value or null. */
    public Object put(Object key, Object value) {
        for (int index = 0; index < this.e; index++) {
            if (Objects.equals(this.keys[index], key)) {
                Object old = this.values[index];
                this.values[index] = value;
                return old;
            }
        }
        if (this.e == this.keys.length) {
            this.keys = Arrays.copyOf(this.keys, this.e * 2);
            this.values = Arrays.copyOf(this.values, this.e * 2);
        }
        this.keys[this.e] = key;
        this.values[this.e] = value;
        this.e++;
        return null;
    }

    public Object g(int index) {
        Objects.checkIndex(index, this.e);
        return this.keys[index];
    }

    public Object k(int index) {
        Objects.checkIndex(index, this.e);
        return this.values[index];
    }

    /** Removes the entry at index and returns its value; later entries move down by one. */
    public Object i(int index) {
        Objects.checkIndex(index, this.e);
        Object old = this.values[index];
        System.arraycopy(this.keys, index + 1, this.keys, index, this.e - index - 1);
        System.arraycopy(this.values, index + 1, this.values, index, this.e - index - 1);
        this.e--;
        this.keys[this.e] = null;
        this.values[this.e] = null;
        return old;
    }
}
