package unnamed;

import android.os.SystemClock;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;

import pl.tallevan.driver.DriverLocationService;

/**
 * Runs one of several jobs chosen by kind. The target's type must match the kind, or the cast in
 * run() throws ClassCastException. Kinds 0 to 4 have their own cases; any other value treats
 * target as an hf.
 */
public final class LeaseSyncTask implements Runnable {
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
                // One tracking sync pass, in order: session refresh, bootstrap, lease, then GPS
                // batch upload. After each network call, isCurrent() is checked so a response for
                // an older session revision is dropped.
                TrackingSync sync = (TrackingSync) this.target;
                List emptyList = m6.c;
                // A stopped sync does no work and reports nothing.
                if (sync.stopped) {
                    return;
                }
                ApiException failure;
                try {
                    WorkspaceSession session = SessionSupport.load(sync.context, sync.workspace);
                    // refresh the session when it expires within a minute
                    if (session.expiresAt <= System.currentTimeMillis() + 60000L) {
                        Workspace.requestRefresh(sync.context, jd.B(new ke[]{
                                new ke("kind", "workspace"),
                                new ke("scope", session.scope),
                                new ke("expectedRevision", session.revision)}));
                        // Reload after the refresh so later calls use the new token and revision.
                        session = SessionSupport.load(sync.context, sync.workspace);
                    }
                    // The refresh may take a while, so stop is checked again before any network
                    // work.
                    if (sync.stopped) {
                        return;
                    }
                    // Bootstrap runs at most once per 60 s of elapsed realtime. The timestamp is
                    // set before the call, so a failed attempt also waits 60 s.
                    if (SystemClock.elapsedRealtime() - sync.lastBootstrapAt >= 60000L) {
                        sync.lastBootstrapAt = SystemClock.elapsedRealtime();
                        try {
                            JSONObject bootstrap = ApiClient.call(sync.api, "bootstrap", session.token, null, 4);
                            if (!sync.isCurrent(session.revision)) {
                                return;
                            }
                            Bootstrap.apply(bootstrap, sync.workspace);
                            new SessionGuard(Objects.requireNonNull(sync.context))
                                    .runIfCurrent(session.revision, session.scope, new SessionAction(0, sync, bootstrap));
                        } catch (Exception e) {
                            // an unavailable server does not stop the lease request
                            if (!(e instanceof ApiException)
                                    || !Checks.equal(((ApiException) e).code, "SERVER_UNAVAILABLE")) {
                                // Any other failure leaves the pass here and is handled by the
                                // outer catch.
                                throw e;
                            }
                        }
                    }
                    List samples = emptyList;
                    TrackingScope currentScope = sync.scope;
                    if (currentScope != null) {
                        Object loaded = sync.sampleStore.load(currentScope, 100).get("samples");
                        if (loaded instanceof List) {
                            samples = (List) loaded;
                        }
                    }
                    // A lease is requested when the last one is at least 60 s old, or as soon as
                    // samples are waiting. requestedAt is taken before the call so the round trip
                    // can be subtracted from the lease time.
                    if (SystemClock.elapsedRealtime() - sync.lastLeaseAt >= 60000L || !samples.isEmpty()) {
                        long requestedAt = SystemClock.elapsedRealtime();
                        JSONObject response = ApiClient.call(sync.api, "tracking/lease", session.token, null, 4);
                        if (!sync.isCurrent(session.revision)) {
                            return;
                        }
                        SessionSupport.requireKeys(response,
                                Workspace.keySet(new String[]{"enabled", "policyVersion", "serverNow", "lease"}));
                        // Disabled with no lease: both fields are read only to validate them and
                        // their values are discarded. Scope and pending batch are dropped.
                        if (Checks.equal(response.opt("enabled"), Boolean.FALSE) && response.isNull("lease")) {
                            SessionSupport.requireInt(response, "policyVersion");
                            SessionSupport.requireLong(response, "serverNow");
                            sync.lastLeaseAt = SystemClock.elapsedRealtime();
                            sync.scope = null;
                            sync.pendingBatch = null;
                            sync.collector.reset("dispatcher_disabled");
                            sync.statusReporter.report("waiting_for_dispatcher", null);
                            return;
                        }
                        // Anything but TRUE is rejected here, including false with a non-null
                        // lease.
                        if (!Checks.equal(response.opt("enabled"), Boolean.TRUE)) {
                            // invalidResponse() always throws
                            SessionSupport.invalidResponse();
                            throw null;
                        }
                        // Enabled but with no lease means no vehicle is bound yet, which is
                        // handled like the disabled case.
                        if (response.isNull("lease")) {
                            SessionSupport.requireInt(response, "policyVersion");
                            SessionSupport.requireLong(response, "serverNow");
                            sync.lastLeaseAt = SystemClock.elapsedRealtime();
                            sync.scope = null;
                            sync.pendingBatch = null;
                            sync.collector.reset("waiting_for_vehicle");
                            sync.statusReporter.report("waiting_for_vehicle", null);
                            return;
                        }
                        JSONObject lease = response.getJSONObject("lease");
                        SessionSupport.requireKeys(lease,
                                Workspace.keySet(new String[]{"trackingSessionId", "vehicleId",
                                        "vehicleBindingVersion", "appBindingVersion",
                                        "trackingPolicyVersion", "issuedAt", "validUntil"}));
                        // The top-level policy version must match the one inside the lease.
                        if (SessionSupport.requireInt(response, "policyVersion")
                                != SessionSupport.requireInt(lease, "trackingPolicyVersion")) {
                            SessionSupport.invalidResponse();
                            throw null;
                        }
                        // LinkedHashMap keeps insertion order: workspace keys first, then lease
                        // strings, then lease ints.
                        Map identity = new LinkedHashMap<>();
                        for (String key : (List<String>) p2.z(new String[]{"companyId",
                                "membershipId", "installationId", "workspaceEpoch", "deviceEpoch"})) {
                            identity.put(key, sync.workspace.get(key));
                        }
                        for (String key : (List<String>) p2.z(new String[]{"trackingSessionId",
                                "vehicleId"})) {
                            identity.put(key, SessionSupport.requireString(lease, key));
                        }
                        for (String key : (List<String>) p2.z(new String[]{"vehicleBindingVersion",
                                "appBindingVersion", "trackingPolicyVersion"})) {
                            identity.put(key, SessionSupport.requireInt(lease, key));
                        }
                        TrackingScope leasedScope = Checks.toScope(identity);
                        long serverNow = SessionSupport.requireLong(response, "serverNow");
                        long validUntil = SessionSupport.requireLong(lease, "validUntil");
                        long issuedAt = SessionSupport.requireLong(lease, "issuedAt");
                        // Lease time left on the local clock. Example: validUntil 1,000,600,000,
                        // serverNow 1,000,000,000, a 2,000 ms round trip gives 598,000 ms.
                        // Accepted range is 1 to 900,000 ms.
                        long remaining = validUntil - serverNow - (SystemClock.elapsedRealtime() - requestedAt);
                        // a lease must still be valid and last at most 15 minutes
                        if (1L > remaining || remaining >= 900001L || issuedAt > serverNow || validUntil <= issuedAt) {
                            SessionSupport.invalidResponse();
                            throw null;
                        }
                        TrackingScope previousScope = sync.scope;
                        // Scopes are compared by key only. A new key drops the pending batch built
                        // for the old scope and resets the collector. An equal key keeps the
                        // pending batch.
                        if (!Checks.equal(previousScope != null ? previousScope.key : null, leasedScope.key)) {
                            sync.collector.reset("scope_changed");
                            sync.pendingBatch = null;
                            sync.scope = leasedScope;
                            sync.sampleStore.open(leasedScope);
                        }
                        // renew gets both a local elapsed-realtime deadline and the server's
                        // validUntil.
                        long now = sync.lastLeaseAt = SystemClock.elapsedRealtime();
                        sync.lease.renew(leasedScope, now + remaining, validUntil);
                        // Samples are reloaded for the leased scope, which may differ from the one
                        // read before. A missing or non-list value falls back to emptyList.
                        Object reloaded = sync.sampleStore.load(leasedScope, 100).get("samples");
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
                    // Without a scope nothing can be sent. This happens when no lease was due and
                    // none has been taken yet.
                    TrackingScope scope = sync.scope;
                    if (scope == null) {
                        return;
                    }
                    // A pending batch is reused until it is acknowledged, so a failed post resends
                    // the same batch rather than rebuilding it.
                    if (sync.pendingBatch == null && !samples.isEmpty()) {
                        sync.pendingBatch = Batches.build(scope, samples);
                    }
                    JSONObject batch = sync.pendingBatch;
                    if (batch == null) {
                        sync.statusReporter.report("ready", null);
                        return;
                    }
                    sync.statusReporter.report("sending", null);
                    JSONObject receipt = sync.api.post("gps", session.token, batch);
                    if (!sync.isCurrent(session.revision)) {
                        return;
                    }
                    ke ack = Batches.acknowledge(receipt, batch, scope);
                    if (!sync.isCurrent(session.revision)) {
                        return;
                    }
                    new SessionGuard(Objects.requireNonNull(sync.context))
                            .runIfCurrent(session.revision, session.scope, new AckAction(sync, scope, ack, 0));
                    // Cleared only after the acknowledgement is applied. Any exception before this
                    // keeps the batch for the next pass.
                    sync.pendingBatch = null;
                    sync.statusReporter.report("acknowledged", ack.d);
                    return;
                } catch (Exception e) {
                    // Non-API failures are reported as an invalid server response unless the sync
                    // was stopped meanwhile.
                    if (!(e instanceof ApiException)) {
                        if (!sync.stopped) {
                            sync.failures.report("invalid_server_response");
                            sync.onFailed();
                        }
                        return;
                    }
                    failure = (ApiException) e;
                }
                // Failures that arrive after stop are not reported.
                if (sync.stopped) {
                    return;
                }
                switch (failure.code) {
                    case "SERVER_UNAVAILABLE":
                        sync.statusReporter.report("waiting_for_network", null);
                        return;
                    case "SESSION_REVISION_CONFLICT":
                        sync.statusReporter.report("session_changed", null);
                        return;
                    case "GPS_POLICY_CHANGED":
                        sync.scope = null;
                        sync.pendingBatch = null;
                        // forces a lease request on the next run
                        sync.lastLeaseAt = -60000L;
                        sync.collector.reset("policy_changed");
                        sync.statusReporter.report("waiting_for_dispatcher", null);
                        return;
                    default:
                        // Locale.ROOT keeps the lowercased code the same on every device locale,
                        // for example on a Turkish locale.
                        sync.failures.report(failure.code.toLowerCase(Locale.ROOT));
                        sync.onFailed();
                        return;
                }
            }
            case 1: {
                DriverLocationService service = (DriverLocationService) this.target;
                // Once the lease deadline has passed, an active tracking session is ended. Without
                // one, the service shuts down. Before the deadline the check is only rescheduled.
                if (SystemClock.elapsedRealtime() >= service.leaseExpiresAt) {
                    if (service.trackingSession != null) {
                        service.endSession("lease_expired");
                    } else {
                        service.shutdown("lease_expired");
                    }
                } else {
                    service.scheduleLeaseCheck();
                }
                return;
            }
            case 2:
                ((w8) this.target).b.f.prefetchDefaultFontManager();
                return;
            case 3: {
                PhotoResultHandler handler = (PhotoResultHandler) this.target;
                try {
                    handler.deliver();
                } catch (Exception e) {
                    // failures are ignored
                }
                return;
            }
            case 4:
                ((Refresher) this.target).refresh(false);
                return;
            default: {
                hf owner = (hf) this.target;
                wc registry = owner.f;
                // ON_PAUSE is dispatched before ON_STOP. ON_STOP needs owner.c, which the pause
                // branch sets, so both can fire in one run.
                if (owner.b == 0) {
                    owner.c = true;
                    registry.a(pc.ON_PAUSE);
                }
                if (owner.a == 0 && owner.c) {
                    registry.a(pc.ON_STOP);
                    owner.d = true;
                }
                return;
            }
        }
    }
}
