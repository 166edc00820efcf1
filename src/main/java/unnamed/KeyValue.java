/*
 * Holds an immutable pair whose equality and hash code depend on both parts, with either part
 * allowed to be null, and which prints as "(key, value)".
 */
package unnamed;

import java.util.Objects;

/** An immutable pair; in a map the key comes first. */
public final class KeyValue {
    public final Object key;
    public final Object value;

    public KeyValue(Object key, Object value) {
        this.key = key;
        this.value = value;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof KeyValue)) {
            return false;
        }
        KeyValue pair = (KeyValue) other;
        return Objects.equals(this.key, pair.key) && Objects.equals(this.value, pair.value);
    }

    public int hashCode() {
        // A null part hashes as 0, so a pair of two nulls hashes to 0 * 31 + 0 = 0.
        return Objects.hashCode(this.key) * 31 + Objects.hashCode(this.value);
    }

    public String toString() {
        return "(" + this.key + ", " + this.value + ")";
    }
}
