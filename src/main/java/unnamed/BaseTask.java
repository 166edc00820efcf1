package unnamed;

public abstract class BaseTask {
    public abstract void setLightNavigationBar(boolean z);

    public abstract void setLightStatusBar(boolean z);

    /** A pair written value first: pairOf(v, k) is the map entry k to v. */
    public static KeyValue pairOf(Object value, Object key) {
        return new KeyValue(key, value);
    }
}
