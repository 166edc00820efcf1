/*
 * Runs the location service's server worker against the stubbed driver API server that
 * DriverHttpTest.signIn starts, advancing time with device.idle and feeding fixes with
 * device.location. monitor calls startServerTrackingMonitor with the server origin and workspace
 * scope. startServer passes an explicit leased context and a lease measured from a fixed server
 * time. Both end in DriverLocationService.instance and its serverWorker, whose progress is read
 * through permissionState's tracking map and through readLocationSamples. Tests steer lease
 * replies by editing the server's tracking record under the server's lock, and call Batches
 * directly to check receipt validation.
 */
package pl.tallevan.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import device.Device;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import unnamed.Batches;
import unnamed.ContextCodec;
import unnamed.DriverSupport;
import unnamed.LeaseState;
import unnamed.LocationContext;

/**
 * Jobs 14 and 15: startServerTracking and startServerTrackingMonitor run DriverLocationService's
 * server worker against the driver API server: lease, collection for the leased context, GPS
 * batches and their acknowledgement, and the states it reports.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerTrackingTest {
    /**
     * Fine location, coarse location, background location and notifications; tests pass subsets by
     * index, and ALL[2] is the background grant.
     */
    static final String[] ALL = {"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION",
            "android.permission.ACCESS_BACKGROUND_LOCATION", "android.permission.POST_NOTIFICATIONS"};
    Device device;

    @After
    public void quit() {
        // Stops tracking on the application even when the test never started it, then quits the
        // device.
        DriverSupport.stopTracking(RuntimeEnvironment.getApplication(), null);
        if (this.device != null) {
            this.device.quit();
        }
    }

    /** Signed in to the seed's workspace with the permissions granted. */
    Device signIn(String... permissions) throws Exception {
        this.device = DriverHttpTest.signIn();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        return this.device;
    }

    Device.Reply monitor(Object... more) {
        // Extra key/value pairs are merged after the defaults, so a test can add or override
        // arguments, such as an unexpected accessToken.
        Map<String, Object> args = Device.map("apiOrigin", this.device.server.origin, "workspaceScope", DriverHttpTest.scope(this.device, "workspace"));
        args.putAll(Device.map(more));
        return this.device.call("startServerTrackingMonitor", args);
    }

    /** The context the seed's lease names. */
    static Map<String, Object> leased(int vehicleBindingVersion) {
        // Only vehicleBindingVersion varies. Samples are queued per context, so each version reads
        // its own queue.
        return Device.map("companyId", "company-7", "membershipId", "member-42", "installationId", "install-1", "workspaceEpoch", 3,
                "deviceEpoch", 1, "trackingSessionId", "tracking-0602", "vehicleId", "truck-12", "vehicleBindingVersion", vehicleBindingVersion,
                "appBindingVersion", 1, "trackingPolicyVersion", 2);
    }

    Device.Reply startServer(long leaseMillis, Object... more) {
        // The lease ends at serverNowMillis plus leaseMillis; the checks below accept 900_000 ms
        // and refuse 900_001.
        Map<String, Object> args = Device.map("apiOrigin", this.device.server.origin, "context", leased(4),
                "leaseEndsAtMillis", 1_700_000_000_000L + leaseMillis, "serverNowMillis", 1_700_000_000_000L);
        args.putAll(Device.map(more));
        return this.device.call("startServerTracking", args);
    }

    Map<?, ?> tracking() {
        return (Map<?, ?>) ((Map<?, ?>) this.device.call("permissionState", null).value).get("tracking");
    }

    List<?> samples(int vehicleBindingVersion) {
        return (List<?>) ((Map<?, ?>) this.device.call("readLocationSamples", Device.map("context", leased(vehicleBindingVersion))).value).get("samples");
    }

    static LeaseState worker() {
        // Reads the worker from the running service; this throws if no service instance exists.
        return DriverLocationService.instance.serverWorker;
    }

    @Test
    public void monitorLeasesCollectsAndUploadsAcknowledgedBatches() throws Exception {
        signIn(ALL);
        Map<?, ?> reply = (Map<?, ?>) monitor().value;
        assertEquals("monitoring", reply.get("status"));
        // One second of idle lets the worker finish its first lease call.
        this.device.idle(1000);
        Map<?, ?> tracking = tracking();
        assertEquals(true, tracking.get("serverMode"));
        assertEquals("running", tracking.get("state"));
        assertEquals("ready", tracking.get("uploadState"));
        this.device.location(52.2297, 21.0122);
        this.device.location(52.2301, 21.0130);
        // Two fixes queue two samples for binding version 4 before any upload.
        assertEquals(2, samples(4).size());
        // Fifteen more seconds let the worker send one batch holding both samples; once it is
        // acknowledged, the queue is empty.
        this.device.idle(15_000);
        assertEquals(1, this.device.server.gpsBatches.size());
        JSONObject batch = this.device.server.gpsBatches.values().iterator().next();
        assertEquals("truck-12", batch.getString("vehicleId"));
        assertEquals(2, batch.getJSONArray("samples").length());
        tracking = tracking();
        assertEquals("acknowledged", tracking.get("uploadState"));
        assertTrue(((String) tracking.get("lastAcknowledgedAt")).endsWith("Z"));
        assertEquals(0, samples(4).size());
        // The same scope again: the running worker stays, nothing restarts.
        LeaseState running = worker();
        assertEquals("monitoring", ((Map<?, ?>) monitor().value).get("status"));
        this.device.idle(0);
        // assertSame checks that the worker object itself was kept, not just an equal one.
        assertSame(running, worker());
    }

    @Test
    public void startServerTrackingRunsTheWorkerForTheRecordedContext() throws Exception {
        signIn(ALL);
        assertEquals("starting", ((Map<?, ?>) startServer(600_000L).value).get("status"));
        this.device.idle(1000);
        assertEquals(true, tracking().get("serverMode"));
        // The service's current request id equals the id parsed from the leased context with
        // binding version 4.
        assertEquals(ContextCodec.parseLocationContext(leased(4)).id, DriverLocationService.instance.currentRequest.id);
        // Stopping ends the worker's thread and the service.
        LeaseState running = worker();
        assertEquals(true, ((Map<?, ?>) this.device.call("stopTracking", null).value).get("applied"));
        // Stopping shuts down the worker's scheduler, sets its notified flag and clears the
        // service instance.
        assertTrue(running.scheduler.isShutdown() && running.notified);
        assertNull(DriverLocationService.instance);
        assertEquals(false, tracking().get("serverMode"));
    }

    @Test
    public void startServerTrackingChecksItsArgumentsAndCapsTheLease() throws Exception {
        signIn(ALL[0], ALL[1], ALL[3]);
        // Foreground and notification grants alone are refused for server tracking.
        assertEquals("LOCATION_PERMISSION_DENIED", startServer(600_000L).code);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ALL[2]);
        // An extra accessToken argument makes the context invalid.
        assertEquals("INVALID_CONTEXT", startServer(600_000L, "accessToken", "x").code);
        Map<String, Object> flat = leased(4);
        // Context fields given at the top level instead of under context are refused.
        flat.putAll(Device.map("leaseEndsAtMillis", 1_700_000_600_000L, "serverNowMillis", 1_700_000_000_000L));
        assertEquals("INVALID_CONTEXT", this.device.call("startServerTracking", flat).code);
        // 900_001 ms is one over the 900_000 ms (15-minute) cap, and the cap itself is accepted.
        assertEquals("INVALID_LEASE", startServer(900_001L).code);
        assertEquals("starting", ((Map<?, ?>) startServer(900_000L).value).get("status"));
    }

    @Test
    public void monitorNeedsBackgroundAbilityOrAVisibleForegroundGrant() throws Exception {
        signIn(ALL[0], ALL[1], ALL[3]);
        assertEquals("INVALID_CONTEXT", monitor("accessToken", "x").code);
        // With foreground grants and a visible app, the monitor answers foreground_paused and
        // starts no service.
        assertEquals("foreground_paused", ((Map<?, ?>) monitor().value).get("status"));
        this.device.idle(0);
        assertNull(DriverLocationService.instance);
        this.device.background();
        // Hidden and without the background grant, the monitor is refused outright.
        assertEquals("LOCATION_PERMISSION_DENIED", monitor().code);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ALL[2]);
        // Once permissions allow it, a missing workspaceScope is reported as an invalid context.
        assertEquals("INVALID_CONTEXT", this.device.call("startServerTrackingMonitor", Device.map("apiOrigin", this.device.server.origin)).code);
    }

    @Test
    public void leaseRepliesOutsideThePolicyStopOrPauseTheWorker() throws Exception {
        signIn(ALL);
        // With tracking disabled on the server, the worker waits for the dispatcher.
        this.device.server.setTrackingEnabled(false);
        monitor();
        this.device.idle(1000);
        assertEquals("waiting_for_dispatcher", tracking().get("uploadState"));
        assertEquals("dispatcher_disabled", tracking().get("state"));
        synchronized (this.device.server) {
            // Enabled but with a null vehicle: after the next minute's lease call, the worker
            // waits for a vehicle.
            this.device.server.tracking.put("enabled", true).put("vehicle", JSONObject.NULL);
        }
        this.device.idle(60_000);
        assertEquals("waiting_for_vehicle", tracking().get("uploadState"));
        // A lease longer than the 15-minute cap is an invalid reply: the worker stops.
        synchronized (this.device.server) {
            // leaseMillis of 905_000 is five seconds over the cap.
            this.device.server.tracking.put("vehicle", new JSONObject("{vehicleId:truck-12,vehicleBindingVersion:4,appBindingVersion:1,trackingSessionId:tracking-0602}"))
                    .put("leaseMillis", 900_000L + 5_000L);
        }
        this.device.idle(60_000);
        assertEquals("invalid_server_response", tracking().get("state"));
        assertNull(DriverLocationService.instance);
    }

    @Test
    public void batchReceiptsMustAcknowledgeTheWholeBatchOfTheContext() throws Exception {
        LocationContext scope = ContextCodec.parseLocationContext(leased(4));
        // A batch of two samples, with sequences 7 and 9.
        JSONObject batch = Batches.build(scope, List.of(Map.of("sequence", 7L, "latitude", 1.0), Map.of("sequence", 9L, "latitude", 2.0)));
        assertEquals("tracking-0602", batch.getString("trackingSessionId"));
        JSONObject receipt = new JSONObject().put("batchId", batch.getString("batchId")).put("trackingSessionId", "tracking-0602")
                .put("acknowledgedThroughSequence", 9).put("receivedAt", "2025-06-02T09:30:00Z");
        // Acknowledging through 9, the last sequence, returns 9 as the key and the receivedAt text
        // as the value.
        assertEquals(9L, Batches.acknowledge(receipt, batch, scope).key);
        assertEquals("2025-06-02T09:30:00Z", Batches.acknowledge(receipt, batch, scope).value);
        // Each change alone must be refused: another batch id, another session, acknowledgement
        // only through 7 (leaving 9 unacknowledged), a receivedAt that is not a timestamp, and an
        // unknown field.
        for (Object[] wrong : new Object[][]{{"batchId", "other"}, {"trackingSessionId", "tracking-1"}, {"acknowledgedThroughSequence", 7},
                {"receivedAt", "yesterday"}, {"extra", 1}}) {
            try {
                Batches.acknowledge(new JSONObject(receipt.toString()).put((String) wrong[0], wrong[1]), batch, scope);
                fail(wrong[0] + " accepted");
            } catch (RuntimeException expected) {
                // the receipt is refused
            }
        }
    }

    @Test
    public void anUnreachableServerKeepsTheBatchAndTheLeaseEndsTheCollection() throws Exception {
        signIn(ALL);
        monitor();
        this.device.idle(1000);
        this.device.location(52.2297, 21.0122);
        // The port is kept so the server can restart on the same origin the worker already uses.
        int port = Integer.parseInt(this.device.server.origin.substring(this.device.server.origin.lastIndexOf(':') + 1));
        this.device.stopServer();
        this.device.idle(15_000);
        // The sample stays queued while uploads fail.
        assertEquals("waiting_for_network", tracking().get("uploadState"));
        assertEquals(1, samples(4).size());
        // No lease renewal: collection ends at the lease's end, the worker stays.
        this.device.idle(600_000);
        assertEquals("lease_expired", tracking().get("state"));
        assertEquals(true, tracking().get("serverMode"));
        // Back online: the waiting sample goes out and is acknowledged.
        this.device.startServer("stubs/host/server/seed.json", port);
        this.device.idle(15_000);
        assertEquals(1, this.device.server.gpsBatches.size());
        assertEquals("acknowledged", tracking().get("uploadState"));
        assertEquals(0, samples(4).size());
    }

    @Test
    public void aNewVehicleBindingMovesCollectionToTheNewContext() throws Exception {
        signIn(ALL);
        monitor();
        this.device.idle(1000);
        this.device.location(52.2297, 21.0122);
        synchronized (this.device.server) {
            // Raising the server's binding version to 5 makes the next lease name a new context.
            this.device.server.tracking.getJSONObject("vehicle").put("vehicleBindingVersion", 5);
        }
        this.device.idle(60_000);
        assertEquals(ContextCodec.parseLocationContext(leased(5)).id, DriverLocationService.instance.currentRequest.id);
        this.device.location(52.2301, 21.0130);
        // A new fix goes into the version 5 queue.
        assertEquals(1, samples(5).size());
        // The old context's samples stay in its own queue.
        assertEquals(1, samples(4).size());
    }

    @Test
    public void aSessionNearExpiryIsRefreshedBeforeTheServerCalls() throws Exception {
        signIn(ALL);
        Map<String, Object> workspace = DriverHttpTest.credentials(this.device, "workspace");
        // An access expiry 30 seconds away sets up the near-expiry case.
        workspace.put("accessExpiresAtEpochMs", System.currentTimeMillis() + 30_000L);
        // Stores the changed workspace credentials, expecting revision 1.
        assertEquals("ok", this.device.await(this.device.call("replaceSessionCredentials", Device.map("expectedRevision", 1,
                "identity", DriverHttpTest.credentials(this.device, "identity"), "workspace", workspace))).status);
        monitor();
        this.device.idle(1000);
        assertEquals("ready", tracking().get("uploadState"));
        Map<?, ?> read = (Map<?, ?>) this.device.await(this.device.call("readSessionCredentials", Device.map("kind", "workspace",
                "scope", DriverHttpTest.scope(this.device, "workspace"), "expectedRevision", 3))).value;
        // A different access token shows that the session was refreshed during the monitor's
        // server calls.
        assertNotEquals("workspace-access-1", ((Map<?, ?>) read.get("credentials")).get("accessToken"));
    }
}
