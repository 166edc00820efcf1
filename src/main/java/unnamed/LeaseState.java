package unnamed;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * The server-tracking worker of the location service. Its single thread runs the
 * LeaseSyncTask(0) passes (session refresh, bootstrap, lease, GPS batch upload) for one workspace
 * scope, and the callbacks hand lease, collector, status and failure events to the service.
 * Everything but notified is used from the worker thread only.
 */
public final class LeaseState {
    public final Context context;
    /** The canonical workspace scope the worker runs for. */
    public final Map assignments;
    public final WorkerScopeCallback lease;
    public final UnaryFunction collector;
    public final UnaryFunction failures;
    public final ErrorCallback statusReporter;
    public final PrivateApiClient api;
    /** The queue the service's collector fills, read per leased context. */
    public final LocationSamples sampleStore;
    public final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory(2));
    /** Set by stop(): a stopped worker does no more work and reports nothing. */
    public volatile boolean notified;
    // Both start a full interval back, so the first pass bootstraps and asks for a lease.
    public long lastBootstrapAt = -60000L;
    public long lastLeaseAt = -60000L;
    public LocationContext scope;
    public JSONObject pendingBatch;

    public LeaseState(Context context, Map workspaceScope, WorkerScopeCallback lease, CompanyFilter collector, CompanyFilter failures, ErrorCallback statusReporter) {
        this.context = context;
        this.assignments = workspaceScope;
        this.lease = lease;
        this.collector = collector;
        this.failures = failures;
        this.statusReporter = statusReporter;
        this.api = new PrivateApiClient(context);
        this.sampleStore = new LocationSamples(context);
    }

    /** True while the worker runs and the session is still at the given revision. */
    public boolean isCurrent(long revision) {
        if (this.notified) {
            return false;
        }
        Object current = new CredentialSessionStore(this.context).sessionMap().get("revision");
        return current instanceof Number && ((Number) current).longValue() == revision;
    }

    /** Stops the worker: its client call in flight is aborted and its thread shut down. */
    public void stop() {
        this.notified = true;
        this.api.cancelled = true;
        HttpsURLConnection connection = this.api.activeConnection;
        if (connection != null) {
            connection.disconnect();
        }
        this.scheduler.shutdownNow();
    }
}
