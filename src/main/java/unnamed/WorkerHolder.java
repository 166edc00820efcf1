package unnamed;

/**
 * The worker the service callbacks belong to. It is filled after the worker is built, and a
 * callback acts only while it still holds the service's serverWorker.
 */
public final class WorkerHolder {
    public Object worker;
}
