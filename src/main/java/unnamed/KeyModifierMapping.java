package unnamed;

/**
 * A modifier meta-state mask and the left and right keys that press it.
 */
public final class KeyModifierMapping {
    public final int metaMask;
    public final KeyBinding[] keys;

    public KeyModifierMapping(int metaMask, KeyBinding[] keys) {
        this.metaMask = metaMask;
        this.keys = keys;
    }
}
