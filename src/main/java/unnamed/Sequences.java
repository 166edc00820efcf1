package unnamed;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** Sequence helpers. */
public final class Sequences {
    private Sequences() {
    }

    public static <T> IteratorSequence asSequence(Iterator<T> iterator) {
        return new IteratorSequence(iterator);
    }

    /** Drains the sequence into a new list, so the source may change while the list is walked. */
    public static <T> List<T> toList(Iterable sequence) {
        ArrayList<T> list = new ArrayList<>();
        for (Object item : sequence) {
            list.add((T) item);
        }
        return list;
    }
}
