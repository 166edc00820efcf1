/*
 * Map helpers: a hash-map capacity rule and builders for an insertion-ordered map and a one-entry
 * map.
 */
package unnamed;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class MapBuilders extends AtomicHelper {
    /**
     * Sizes a hash map so expectedSize entries stay under the 0.75 load factor: 2 gives 3, 6 gives
     * (int)(6 / 0.75 + 1) = 9, negatives pass through unchanged, and sizes from 2^30 up give
     * Integer.MAX_VALUE.
     */
    public static final int mapCapacity(int expectedSize) {
        if (expectedSize < 0) {
            return expectedSize;
        }
        if (expectedSize < 3) {
            return expectedSize + 1;
        }
        if (expectedSize < 1073741824) {
            return (int) (expectedSize / 0.75f + 1.0f);
        }
        return Integer.MAX_VALUE;
    }

    public static Map linkedMapOf(KeyValue... pairs) {
        if (pairs.length <= 0) {
            // Empty input returns the shared empty map rather than a new map.
            return Collections.emptyMap();
        }
        LinkedHashMap linkedHashMap = new LinkedHashMap(mapCapacity(pairs.length));
        // A repeated key overwrites the earlier value but keeps its first position in iteration
        // order.
        for (KeyValue keyValue : pairs) {
            linkedHashMap.put(keyValue.key, keyValue.value);
        }
        return linkedHashMap;
    }

    public static Map singletonMap(KeyValue pair) {
        Map map = Collections.singletonMap(pair.key, pair.value);
        return map;
    }
}
