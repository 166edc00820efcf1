/*
 * Kind 0 runs one tracking sync cycle over a LeaseState. It loads the workspace session and
 * refreshes it when near expiry, then bootstraps at most once a minute. It renews the tracking
 * lease when a minute has passed or samples are queued, then sends one batch of queued samples and
 * commits the acknowledgement. After each network step a notified or revision check drops results
 * from a stopped or superseded session. RequestException codes map to status reports or to a
 * failure followed by stop, and any other exception is reported as an invalid server response.
 */
package unnamed;

import android.database.ContentObserver;
import android.os.SystemClock;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import io.flutter.embedding.engine.FlutterJNI;

import org.json.JSONObject;

import pl.tallevan.driver.DriverLocationService;

/**
 * Runs one of several jobs chosen by kind. The target's type must match the kind, or the cast in
 * run() throws ClassCastException. Kinds 0 to 4 have their own cases; any other value treats
 * target as a ProcessLifecycleOwner.
 */
public final class LeaseSyncTask implements Runnable {
    /**
     * Selects the branch taken in run() and so decides how target is cast.
     */
    public final int kind;
    public final Object target;

    public LeaseSyncTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                LeaseState sync = (LeaseState) this.target;
                List emptyList = Collections.emptyList();
                // Once sync.notified is set the cycle does nothing; the flag is checked again
                // after blocking steps because it can change while a request is in flight.
                if (sync.notified) {
                    return;
                }
                // Holds a caught RequestException so the switch after the try block can map its
                // code to a status.
                RequestException failure;
                try {
                    WorkspaceSession session = SessionSupport.load(sync.context, sync.assignments);
                    // refresh the session when it expires within a minute
                    if (session.expiresAt <= System.currentTimeMillis() + 60000L) {
                        // The refresh names the session's scope and revision as the expected
                        // revision; the session is then reloaded so later requests use the
                        // refreshed token.
                        DriverSupport.refreshSession(sync.context, MapBuilders.linkedMapOf(new KeyValue[]{
                                new KeyValue("kind", "workspace"),
                                new KeyValue("scope", session.scope),
                                new KeyValue("expectedRevision", session.revision)}));
                        session = SessionSupport.load(sync.context, sync.assignments);
                    }
                    if (sync.notified) {
                        return;
                    }
                    // Bootstrap is throttled by elapsed realtime and the timestamp is taken before
                    // the request, so a failed bootstrap also waits a full minute; with
                    // lastBootstrapAt at 10000 and now at 65000 the gap of 55000 skips it.
                    if (SystemClock.elapsedRealtime() - sync.lastBootstrapAt >= 60000L) {
                        sync.lastBootstrapAt = SystemClock.elapsedRealtime();
                        try {
                            JSONObject bootstrap = PrivateApiClient.requestWithDefaults(sync.api, "bootstrap", session.token, null, 4);
                            // If the session revision changed during the request, the bootstrap
                            // result belongs to an older session and is discarded.
                            if (!sync.isCurrent(session.revision)) {
                                return;
                            }
                            AssignmentNotifier.extractAssignmentId(bootstrap, sync.assignments);
                            // The bootstrap data is committed through CaptureRecoveryTask under
                            // the session's revision and scope.
                            new CredentialSessionStore(Objects.requireNonNull(sync.context))
                                    .commitWorkspace(session.revision, session.scope, new CaptureRecoveryTask(0, sync, bootstrap));
                        } catch (Exception e) {
                            // an unavailable server does not stop the lease request
                            if (!(e instanceof RequestException)
                                    || !Objects.equals(((RequestException) e).code, "SERVER_UNAVAILABLE")) {
                                // Any other failure leaves the try block and is handled by the
                                // outer catch below.
                                throw e;
                            }
                        }
                    }
                    // Starts from the empty list so the isEmpty checks below never see null.
                    List samples = emptyList;
                    LocationContext currentScope = sync.scope;
                    if (currentScope != null) {
                        // Reads up to 100 queued samples for the current scope; a missing or
                        // non-list "samples" value leaves the list empty.
                        Object loaded = sync.sampleStore.readSamples(currentScope, 100).get("samples");
                        if (loaded instanceof List) {
                            samples = (List) loaded;
                        }
                    }
                    // A lease request happens when a minute has passed since the last one, or
                    // sooner whenever samples are waiting to be sent.
                    if (SystemClock.elapsedRealtime() - sync.lastLeaseAt >= 60000L || !samples.isEmpty()) {
                        // Taken before the request so that its round-trip time can be subtracted
                        // from the remaining lease time.
                        long requestedAt = SystemClock.elapsedRealtime();
                        JSONObject response = PrivateApiClient.requestWithDefaults(sync.api, "tracking/lease", session.token, null, 4);
                        if (!sync.isCurrent(session.revision)) {
                            return;
                        }
                        ErrorGuard.requireKeys(response,
                                DriverSupport.setOf(new String[]{"enabled", "policyVersion", "serverNow", "lease"}));
                        // Only a Boolean false with a null lease means the dispatcher is disabled;
                        // the numeric fields are still type-checked, and recording lastLeaseAt
                        // delays the next request by a minute unless samples are queued.
                        if (Objects.equals(response.opt("enabled"), Boolean.FALSE) && response.isNull("lease")) {
                            SessionSupport.requireInt(response, "policyVersion");
                            SessionSupport.requireLong(response, "serverNow");
                            sync.lastLeaseAt = SystemClock.elapsedRealtime();
                            sync.scope = null;
                            sync.pendingBatch = null;
                            sync.collector.invoke("dispatcher_disabled");
                            sync.statusReporter.report("waiting_for_dispatcher", null);
                            return;
                        }
                        // Anything other than a Boolean true here, such as a missing value or the
                        // string "true", is rejected as an invalid response.
                        if (!Objects.equals(response.opt("enabled"), Boolean.TRUE)) {
                            // fail() always throws
                            ErrorGuard.fail();
                            throw null;
                        }
                        // Tracking is enabled but no vehicle is leased yet, so scope and any
                        // unsent batch are cleared.
                        if (response.isNull("lease")) {
                            SessionSupport.requireInt(response, "policyVersion");
                            SessionSupport.requireLong(response, "serverNow");
                            sync.lastLeaseAt = SystemClock.elapsedRealtime();
                            sync.scope = null;
                            sync.pendingBatch = null;
                            sync.collector.invoke("waiting_for_vehicle");
                            sync.statusReporter.report("waiting_for_vehicle", null);
                            return;
                        }
                        JSONObject lease = response.getJSONObject("lease");
                        ErrorGuard.requireKeys(lease,
                                DriverSupport.setOf(new String[]{"trackingSessionId", "vehicleId",
                                        "vehicleBindingVersion", "appBindingVersion",
                                        "trackingPolicyVersion", "issuedAt", "validUntil"}));
                        // The top-level policy version must equal the lease's tracking policy
                        // version, or the response is rejected.
                        if (SessionSupport.requireInt(response, "policyVersion")
                                != SessionSupport.requireInt(lease, "trackingPolicyVersion")) {
                            ErrorGuard.fail();
                            throw null;
                        }
                        // Builds the identity from five assignment values, two string fields and
                        // three int fields of the lease, then parses it into the leased
                        // LocationContext.
                        Map identity = new LinkedHashMap<>();
                        for (String key : (List<String>) Arrays.asList(new String[]{"companyId",
                                "membershipId", "installationId", "workspaceEpoch", "deviceEpoch"})) {
                            identity.put(key, sync.assignments.get(key));
                        }
                        for (String key : (List<String>) Arrays.asList(new String[]{"trackingSessionId",
                                "vehicleId"})) {
                            identity.put(key, SessionSupport.requireString(lease, key));
                        }
                        for (String key : (List<String>) Arrays.asList(new String[]{"vehicleBindingVersion",
                                "appBindingVersion", "trackingPolicyVersion"})) {
                            identity.put(key, SessionSupport.requireInt(lease, key));
                        }
                        LocationContext leasedScope = ContextCodec.parseLocationContext(identity);
                        long serverNow = SessionSupport.requireLong(response, "serverNow");
                        long validUntil = SessionSupport.requireLong(lease, "validUntil");
                        long issuedAt = SessionSupport.requireLong(lease, "issuedAt");
                        // Remaining time is server-side validity minus local request time; with
                        // serverNow 1000000, validUntil 1600000 and a 2000 ms request, remaining
                        // is 598000, which lies in the accepted 1 to 900000 range.
                        long remaining = validUntil - serverNow - (SystemClock.elapsedRealtime() - requestedAt);
                        // a lease must still be valid and last at most 15 minutes
                        if (1L > remaining || remaining >= 900001L || issuedAt > serverNow || validUntil <= issuedAt) {
                            ErrorGuard.fail();
                            throw null;
                        }
                        LocationContext previousScope = sync.scope;
                        // A changed scope id, including the first lease when no scope was held,
                        // drops the unsent batch and prepares the sample queue for the new scope.
                        if (!Objects.equals(previousScope != null ? previousScope.id : null, leasedScope.id)) {
                            sync.collector.invoke("scope_changed");
                            sync.pendingBatch = null;
                            sync.scope = leasedScope;
                            sync.sampleStore.ensureQueueReady(leasedScope);
                        }
                        // The local deadline is now plus remaining on the elapsed-realtime clock,
                        // while the server's validUntil is passed alongside it.
                        long now = sync.lastLeaseAt = SystemClock.elapsedRealtime();
                        sync.lease.renew(leasedScope, now + remaining, validUntil);
                        // Samples are read again for the leased scope because the scope may just
                        // have changed; a non-list result becomes the empty list.
                        Object reloaded = sync.sampleStore.readSamples(leasedScope, 100).get("samples");
                        if (reloaded instanceof List) {
                            samples = (List) reloaded;
                        } else {
                            samples = null;
                        }
                        if (samples == null) {
                            samples = emptyList;
                        }
                    }
                    if (!sync.isCurrent(session.revision)) {
                        return;
                    }
                    LocationContext scope = sync.scope;
                    if (scope == null) {
                        return;
                    }
                    // A pending batch is reused across runs until it is acknowledged, so a failed
                    // send retries the same batch; a new one is built only when none is pending
                    // and samples exist.
                    if (sync.pendingBatch == null && !samples.isEmpty()) {
                        sync.pendingBatch = Batches.build(scope, samples);
                    }
                    JSONObject batch = sync.pendingBatch;
                    // With nothing to send, the cycle only reports that it is ready.
                    if (batch == null) {
                        sync.statusReporter.report("ready", null);
                        return;
                    }
                    sync.statusReporter.report("sending", null);
                    JSONObject receipt = sync.api.request("gps", session.token, batch);
                    if (!sync.isCurrent(session.revision)) {
                        return;
                    }
                    // The receipt is checked against the sent batch and scope; the value of the
                    // returned pair is what gets reported.
                    KeyValue ack = Batches.acknowledge(receipt, batch, scope);
                    if (!sync.isCurrent(session.revision)) {
                        return;
                    }
                    new CredentialSessionStore(Objects.requireNonNull(sync.context))
                            .commitWorkspace(session.revision, session.scope, new AckAction(sync, scope, ack, 0));
                    // Cleared only after the acknowledgement is committed, so the next run builds
                    // a batch from the samples still queued.
                    sync.pendingBatch = null;
                    sync.statusReporter.report("acknowledged", ack.value);
                    return;
                } catch (Exception e) {
                    // Non-request errors, such as failed response validation, count as an invalid
                    // server response and stop the sync unless it was already notified.
                    if (!(e instanceof RequestException)) {
                        if (!sync.notified) {
                            sync.failures.invoke("invalid_server_response");
                            sync.stop();
                        }
                        return;
                    }
                    failure = (RequestException) e;
                }
                if (sync.notified) {
                    return;
                }
                switch (failure.code) {
                    // A transient outage keeps scope, batch and timestamps, so the next run simply
                    // retries.
                    case "SERVER_UNAVAILABLE":
                        sync.statusReporter.report("waiting_for_network", null);
                        return;
                    case "SESSION_REVISION_CONFLICT":
                        sync.statusReporter.report("session_changed", null);
                        return;
                    case "GPS_POLICY_CHANGED":
                        // A policy change drops the unsent batch along with the scope, because
                        // both belong to the old policy.
                        sync.scope = null;
                        sync.pendingBatch = null;
                        // forces a lease request on the next run
                        sync.lastLeaseAt = -60000L;
                        sync.collector.invoke("policy_changed");
                        sync.statusReporter.report("waiting_for_dispatcher", null);
                        return;
                    default:
                        // Unlisted codes are lowercased into the failure reason, so
                        // "LEASE_REVOKED" becomes "lease_revoked", and the sync is then stopped.
                        sync.failures.invoke(failure.code.toLowerCase(Locale.ROOT));
                        sync.stop();
                        return;
                }
            }
            case 1: {
                DriverLocationService service = (DriverLocationService) this.target;
                // Past the deadline, the service stops tracking only when it has no server worker;
                // otherwise it just updates its status, and before the deadline the timeout is
                // rescheduled.
                if (SystemClock.elapsedRealtime() >= service.leaseDeadline) {
                    if (service.serverWorker != null) {
                        service.updateStatus("lease_expired");
                    } else {
                        service.stopTracking("lease_expired");
                    }
                } else {
                    service.scheduleTimeout();
                }
                return;
            }
            case 2:
                ((FlutterJNI) this.target).prefetchDefaultFontManager();
                return;
            case 3: {
                PhotoResultHandler handler = (PhotoResultHandler) this.target;
                try {
                    handler.run();
                } catch (Exception e) {
                    // failures are ignored
                }
                return;
            }
            case 4:
                ((ContentObserver) this.target).onChange(false);
                return;
            default: {
                ProcessLifecycleOwner owner = (ProcessLifecycleOwner) this.target;
                LifecycleRegistry registry = owner.registry;
                // ON_PAUSE is dispatched before ON_STOP. ON_STOP needs owner.pauseSent, which the
                // pause branch sets, so both can fire in one run.
                if (owner.resumedCounter == 0) {
                    owner.pauseSent = true;
                    registry.handleLifecycleEvent(LifecycleEvent.ON_PAUSE);
                }
                if (owner.startedCounter == 0 && owner.pauseSent) {
                    registry.handleLifecycleEvent(LifecycleEvent.ON_STOP);
                    owner.stopSent = true;
                }
                return;
            }
        }
    }
}
