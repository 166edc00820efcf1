package unnamed;

/**
 * A physical key and its logical key.
 */
public final class KeyBinding {
    public final long physicalKey;
    public final long logicalKey;

    public KeyBinding(long physicalKey, long logicalKey) {
        this.physicalKey = physicalKey;
        this.logicalKey = logicalKey;
    }
}
