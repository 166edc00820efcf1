/*
 * Holds only the int constant NONE, set to zero.
 */
package unnamed;

public abstract class Defaults {
    public static final int NONE = 0;
}
