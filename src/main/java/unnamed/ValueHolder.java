package unnamed;

/**
 * The fields of a resolvable future that an AtomicHelper updates: its value, the listeners to run
 * once it has one, and the threads waiting for it.
 */
public class ValueHolder {
    public volatile Object value;
    public volatile ListenerList listeners;
    public volatile Waiter waiters;
}
