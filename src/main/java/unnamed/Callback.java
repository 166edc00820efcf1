package unnamed;

/** A suspended channel sender or receiver, waiting for its turn. */
public interface Callback {
}
