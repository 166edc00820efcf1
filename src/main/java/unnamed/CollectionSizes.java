package unnamed;

import java.util.Collection;

/** Initial capacities for lists built from an Iterable. */
public final class CollectionSizes {
    private CollectionSizes() {
    }

    /** The size of a Collection, else 10. */
    public static int sizeOrDefault(Iterable items) {
        return items instanceof Collection ? ((Collection) items).size() : 10;
    }

    public static int sizeHint(Iterable items) {
        return sizeOrDefault(items);
    }
}
