package unnamed;

import java.util.Map;

/** Kind 0 turns a key into the text of its value in the map ("null" when absent). */
public final class MapValueTransform implements UnaryFunction {
    public final int kind;
    public final Map map;

    public MapValueTransform(int kind, Map map) {
        this.kind = kind;
        this.map = map;
    }

    @Override
    public Object invoke(Object key) {
        return String.valueOf(this.map.get(key));
    }
}
