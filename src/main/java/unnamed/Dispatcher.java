package unnamed;

/**
 * The context a scheduled task runs in: Theme.INSTANCE for non-blocking tasks, Policy.INSTANCE
 * for blocking ones.
 */
public interface Dispatcher {
}
