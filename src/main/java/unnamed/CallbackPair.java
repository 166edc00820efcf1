/*
 * Mutable holder pairing one Primary and one Secondary reference, both null initially.
 */
package unnamed;

public final class CallbackPair {
    public Primary primary;
    public Secondary secondary;
}
