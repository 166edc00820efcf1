package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/** Order-preserving list helpers. */
public final class ListJoiner {
    private ListJoiner() {
    }

    public static boolean contains(Iterable items, Object element) {
        for (Object item : items) {
            if (Objects.equals(item, element)) {
                return true;
            }
        }
        return false;
    }

    /** The first count elements; the whole list when it is shorter. */
    public static List take(Iterable items, int count) {
        ArrayList list = new ArrayList();
        for (Object item : items) {
            if (list.size() >= count) {
                break;
            }
            list.add(item);
        }
        return list;
    }

    /** All but the first count elements. */
    public static List drop(Iterable items, int count) {
        ArrayList list = new ArrayList();
        int index = 0;
        for (Object item : items) {
            if (index++ >= count) {
                list.add(item);
            }
        }
        return list;
    }

    public static List concat(Collection first, Iterable second) {
        ArrayList list = new ArrayList(first);
        for (Object item : second) {
            list.add(item);
        }
        return list;
    }

    public static List toList(Iterable items) {
        ArrayList list = new ArrayList();
        for (Object item : items) {
            list.add(item);
        }
        return list;
    }

    /** A set in first-seen order. */
    public static Set toSet(Iterable items) {
        LinkedHashSet set = new LinkedHashSet();
        for (Object item : items) {
            set.add(item);
        }
        return set;
    }

    /** The first occurrence of each element, in order. */
    public static List distinct(Iterable items) {
        return new ArrayList(toSet(items));
    }

    /**
     * Joins the elements with the separator after passing each through transform (when given). Bits
     * 2, 4 and 8 of defaults mean that prefix, postfix and the limit take their defaults ("", "",
     * none).
     */
    public static String joinToString(Iterable items, CharSequence separator, CharSequence prefix, CharSequence postfix, UnaryFunction transform, int defaults) {
        StringBuilder sb = new StringBuilder();
        sb.append((defaults & 2) != 0 || prefix == null ? "" : prefix);
        int count = 0;
        for (Object item : items) {
            if (count++ > 0) {
                sb.append(separator);
            }
            sb.append(transform != null ? (CharSequence) transform.invoke(item) : String.valueOf(item));
        }
        sb.append((defaults & 4) != 0 || postfix == null ? "" : postfix);
        return sb.toString();
    }
}
