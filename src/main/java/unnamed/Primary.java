package unnamed;

/**
 * The type of CallbackPair.primary, which nothing reads.
 */
public final class Primary {
}
