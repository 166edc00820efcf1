package unnamed;

/** A lifecycle registry: a(event) makes event the state it reports (current). */
public final class wc {
    public LifecycleEvent current;

    public final void a(LifecycleEvent event) {
        this.current = event;
    }
}
