package unnamed;

/**
 * Kind 0 applies a GPS acknowledgement: the worker's queue for the context drops its samples
 * through the acknowledged sequence (the pair's key). It runs under the session lock.
 */
public final class AckAction implements Action {
    public final LeaseState worker;
    public final LocationContext scope;
    public final KeyValue ack;
    public final int kind;

    public AckAction(LeaseState worker, LocationContext scope, KeyValue ack, int kind) {
        this.worker = worker;
        this.scope = scope;
        this.ack = ack;
        this.kind = kind;
    }

    @Override
    public Object run() {
        return this.worker.sampleStore.removeThrough(this.scope, ((Number) this.ack.key).longValue());
    }
}
