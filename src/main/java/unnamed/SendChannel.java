package unnamed;

/** The sending side of a channel: trySend sends element without waiting and returns the outcome. */
public interface SendChannel {
    Object trySend(Object element);
}
