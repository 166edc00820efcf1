/*
 * Immutable holder of a Callback whose string form wraps the callback's own text.
 */
package unnamed;

public final class WaiterHandle {
    public final Callback waiter;

    public WaiterHandle(Callback waiter) {
        this.waiter = waiter;
    }

    @Override
    public final String toString() {
        return "WaiterEB(" + this.waiter + ")";
    }
}
