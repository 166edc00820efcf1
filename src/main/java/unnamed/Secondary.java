package unnamed;

/**
 * The type of CallbackPair.secondary, which nothing reads.
 */
public final class Secondary {
}
