package unnamed;

/** The result of a suspend function that suspended instead of returning. */
public final class CoroutineMarker {
    public static final Object COROUTINE_SUSPENDED = new Symbol("COROUTINE_SUSPENDED");

    private CoroutineMarker() {
    }
}
