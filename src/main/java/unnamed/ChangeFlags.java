/*
 * An immutable holder for one int mode and two boolean flags, all set in the constructor.
 */
package unnamed;

public final class ChangeFlags {
    public final int mode;
    public final boolean enabled;
    public final boolean active;

    public ChangeFlags(int mode, boolean enabled, boolean active) {

        this.mode = mode;
        this.enabled = enabled;
        this.active = active;

    }

}
