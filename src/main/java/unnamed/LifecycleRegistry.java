package unnamed;

/** A lifecycle registry: a(event) makes event the state it reports (current). */
public final class LifecycleRegistry {
    public LifecycleEvent current;

    public final void handleLifecycleEvent(LifecycleEvent event) {
        this.current = event;
    }
}
