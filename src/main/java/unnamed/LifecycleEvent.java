package unnamed;

public enum LifecycleEvent {
    ON_CREATE,
    ON_START,
    ON_RESUME,
    ON_PAUSE,
    ON_STOP,
    ON_DESTROY,
    /**
     * Ordinals follow declaration order, so reordering these constants changes their ordinal
     * values.
     */
    ON_ANY;

    public static final Companion Companion = new Companion();

    LifecycleEvent() {
    }

    /** Holds no members of its own. */
    public static final class Companion {
    }
}
