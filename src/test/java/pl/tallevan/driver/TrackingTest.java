/*
 * Drives location tracking through channel calls on a launched Device: startTracking takes a
 * context map and a lease given in server time, and its reply turns that lease into a deadline on
 * the elapsed-realtime clock. Helpers build the full context, append extra argument pairs after
 * it, and read the tracking section of permissionState, which the tests watch as it moves between
 * running, location_disabled, lease_expired, queue_full and stopped. Simulated fixes come from
 * d.location, and d.idle moves time on so that lease timeouts fire. Two tests work outside the
 * channel: one hands the service a late start intent, the other writes a full sample queue
 * directly.
 */
package pl.tallevan.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import device.Device;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import unnamed.ContextCodec;
import unnamed.LocationContext;
import unnamed.LocationSamples;

/**
 * Jobs 5 and 6: startTracking / stopTracking drive DriverLocationService's collector, whose fixes
 * land in the context's sample queue; readLocationSamples / clearLocationSamples read and
 * acknowledge them. Each test uses its own tracking session, as the service's statics outlive a
 * test.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackingTest {
    /**
     * A fixed server time for every lease, so the remaining time is exact: NOW + 600_000 leaves
     * 600 seconds when no lease age is sent.
     */
    static final long NOW = 1_700_000_000_000L;

    /**
     * Every field a context carries; a copy without vehicleId is refused, so tests that drop a key
     * rely on this full set.
     */
    static Map<String, Object> context(String session) {
        Map<String, Object> context = new LinkedHashMap<>();
        context.put("companyId", "company-1");
        context.put("membershipId", "member-1");
        context.put("installationId", "install-1");
        context.put("workspaceEpoch", 1);
        context.put("deviceEpoch", 2);
        context.put("trackingSessionId", session);
        context.put("vehicleId", "vehicle-1");
        context.put("vehicleBindingVersion", 1);
        context.put("appBindingVersion", 0);
        context.put("trackingPolicyVersion", 3);
        return context;
    }

    /**
     * The pairs alternate key and value and must be of even length, or pairs[i + 1] runs past the
     * end.
     */
    static Map<String, Object> args(String session, Object... pairs) {
        Map<String, Object> args = new LinkedHashMap<>();
        args.put("context", context(session));
        for (int i = 0; i < pairs.length; i += 2) {
            args.put((String) pairs[i], pairs[i + 1]);
        }
        return args;
    }

    /**
     * The lease end and server time come first and the extra pairs after them, e.g.
     * leaseAgeMillis, so the array is four longer than more.
     */
    static Device.Reply start(Device d, String session, long leaseEnds, Object... more) {
        Object[] pairs = new Object[more.length + 4];
        pairs[0] = "leaseEndsAtMillis";
        pairs[1] = leaseEnds;
        pairs[2] = "serverNowMillis";
        pairs[3] = NOW;
        System.arraycopy(more, 0, pairs, 4, more.length);
        return d.call("startTracking", args(session, pairs));
    }

    static Map<?, ?> tracking(Device d) {
        return (Map<?, ?>) ((Map<?, ?>) d.call("permissionState", null).value).get("tracking");
    }

    /**
     * Grants both location permissions after launch; the lease test grants only coarse and still
     * starts.
     */
    static Device granted() {
        Device d = Device.launch();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION");
        return d;
    }

    /**
     * Passing the reply as the message shows its error code when the status is not ok.
     */
    static List<?> samples(Device.Reply reply) {
        assertEquals(reply.toString(), "ok", reply.status);
        return (List<?>) ((Map<?, ?>) reply.value).get("samples");
    }

    @Test
    public void startTrackingCollectsUntilTheLeaseEndsAndStops() {
        Device d = granted();
        Device.Reply started = start(d, "job5", NOW + 600_000L);
        Map<?, ?> reply = (Map<?, ?>) started.value;
        assertEquals("starting", reply.get("status"));
        assertEquals(context("job5").keySet(), ((Map<?, ?>) reply.get("context")).keySet());
        long deadline = (Long) reply.get("leaseDeadlineElapsedMillis");
        // With serverNow equal to NOW and no lease age, the deadline is the current elapsed time
        // plus the full 600_000 ms.
        assertEquals(SystemClock.elapsedRealtime() + 600_000L, deadline);
        // The host started the service from the intent: it collects in the foreground.
        assertEquals("running", tracking(d).get("state"));
        assertEquals(Boolean.TRUE, tracking(d).get("serviceAlive"));
        assertNotNull(shadowOf(d.service.get()).getLastForegroundNotification());
        d.location(52.25, 21.0);
        assertNotNull(tracking(d).get("lastCaptureAt"));
        // Turning location off and on moves the state there and back without a new start.
        d.setLocationEnabled(false);
        assertEquals("location_disabled", tracking(d).get("state"));
        d.setLocationEnabled(true);
        assertEquals("running", tracking(d).get("state"));
        // Another context's stop changes nothing; a context that is no map is refused.
        assertEquals(Boolean.FALSE, ((Map<?, ?>) d.call("stopTracking", args("other")).value).get("applied"));
        assertEquals("INVALID_CONTEXT", d.call("stopTracking", Map.of("context", "job5")).code);
        // The lease timeout ends collection at the deadline.
        d.idle(deadline - SystemClock.elapsedRealtime() - 1);
        assertEquals("running", tracking(d).get("state"));
        d.idle(1);
        assertEquals("lease_expired", tracking(d).get("state"));
        assertNull(d.service);
        // A stop with null arguments after expiry is still applied and reports the state as
        // stopped.
        Map<?, ?> stopped = (Map<?, ?>) d.call("stopTracking", null).value;
        assertEquals(Boolean.TRUE, stopped.get("applied"));
        assertEquals("stopped", ((Map<?, ?>) stopped.get("tracking")).get("state"));
    }

    @Test
    public void samplesAreReadAndClearedPerContext() {
        Device d = granted();
        start(d, "job6", NOW + 600_000L);
        d.location(52.0, 21.5);
        d.location(52.5, 21.25);
        List<?> both = samples(d.call("readLocationSamples", args("job6")));
        assertEquals(2, both.size());
        Map<?, ?> first = (Map<?, ?>) both.get(0);
        // Sequence numbers start at 1 and follow capture order.
        assertEquals(1, first.get("sequence"));
        assertEquals(52.0, first.get("latitude"));
        assertEquals(5.0, first.get("accuracyMeters"));
        assertEquals(2, ((Map<?, ?>) both.get(1)).get("sequence"));
        assertEquals(21.25, ((Map<?, ?>) both.get(1)).get("longitude"));
        // The oldest first, up to the limit; the context may also sit at the top level.
        Map<String, Object> topLevel = context("job6");
        topLevel.put("limit", 1);
        // The context keys at the top level, beside limit, are accepted too, and limit 1 returns
        // only the oldest sample.
        assertEquals(1, samples(d.call("readLocationSamples", topLevel)).size());
        // A different session's queue is empty rather than an error.
        assertEquals(0, samples(d.call("readLocationSamples", args("job6-other"))).size());
        // The limit must lie in 1..100: 0 and 101 are refused, while 100 returns both stored
        // samples.
        assertEquals("INVALID_ARGUMENT", d.call("readLocationSamples", args("job6", "limit", 0)).code);
        assertEquals("INVALID_ARGUMENT", d.call("readLocationSamples", args("job6", "limit", 101)).code);
        assertEquals(2, samples(d.call("readLocationSamples", args("job6", "limit", 100))).size());
        assertEquals("INVALID_ARGUMENT", d.call("clearLocationSamples", args("job6", "throughSequence", -1)).code);
        Map<String, Object> partial = context("job6");
        partial.remove("vehicleId");
        assertEquals("INVALID_CONTEXT", d.call("readLocationSamples", partial).code);
        // Clearing through sequence 1 removes one sample, and repeating it removes none.
        assertEquals(Map.of("removed", 1), d.call("clearLocationSamples", args("job6", "throughSequence", 1)).value);
        assertEquals(Map.of("removed", 0), d.call("clearLocationSamples", args("job6", "throughSequence", 1)).value);
        List<?> left = samples(d.call("readLocationSamples", args("job6")));
        assertEquals(1, left.size());
        assertEquals(2, ((Map<?, ?>) left.get(0)).get("sequence"));
        // A start for another context replaces the running one; its fixes go to its own queue.
        start(d, "job6-next", NOW + 600_000L);
        assertEquals("running", tracking(d).get("state"));
        d.location(51.0, 20.0);
        assertEquals(1, samples(d.call("readLocationSamples", args("job6-next"))).size());
        // The new context's fix goes only to its own queue; job6 keeps its one unacknowledged
        // sample.
        assertEquals(1, samples(d.call("readLocationSamples", args("job6"))).size());
    }

    @Test
    public void leaseIsCheckedAndMovedToTheDeviceClock() {
        Device d = Device.launch();
        // Without any location permission the start is refused before any lease check.
        assertEquals("LOCATION_PERMISSION_DENIED", start(d, "lease", NOW + 600_000L).code);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCESS_COARSE_LOCATION");
        d.setLocationEnabled(false);
        assertEquals("LOCATION_DISABLED", start(d, "lease", NOW + 600_000L).code);
        d.setLocationEnabled(true);
        // Remaining = leaseEnds - serverNow - leaseAge, added to elapsedRealtime.
        Map<?, ?> reply = (Map<?, ?>) start(d, "lease", NOW + 600_000L, "leaseAgeMillis", 1_500).value;
        assertEquals(SystemClock.elapsedRealtime() + 598_500L, reply.get("leaseDeadlineElapsedMillis"));
        // 1_000 - 1_000 leaves 0 ms, and a lease with zero time left counts as expired.
        assertEquals("LEASE_EXPIRED", start(d, "lease-b", NOW + 1_000L, "leaseAgeMillis", 1_000).code);
        // A negative lease age is refused as an invalid lease, not as an expired one.
        assertEquals("INVALID_LEASE", start(d, "lease-c", NOW + 1_000L, "leaseAgeMillis", -1).code);
        // A non-numeric lease end is an argument error.
        assertEquals("INVALID_ARGUMENT", d.call("startTracking", args("lease-f", "leaseEndsAtMillis", "soon", "serverNowMillis", NOW)).code);
    }

    @Test
    public void aRepeatedLeaseIsNotStretched() {
        Device d = granted();
        // The first start gives now + 300_000; after 100_000 ms a resent identical lease would
        // reach further, yet the reply keeps the first deadline.
        long deadline = (Long) ((Map<?, ?>) start(d, "clamp", NOW + 300_000L).value).get("leaseDeadlineElapsedMillis");
        d.idle(100_000);
        // The same context and lease, sent again later: the first deadline stays.
        assertEquals(deadline, ((Map<?, ?>) start(d, "clamp", NOW + 300_000L).value).get("leaseDeadlineElapsedMillis"));
        d.idle(200_000);
        assertEquals("lease_expired", tracking(d).get("state"));
        // After the full 300_000 ms the state is lease_expired, and the same lease sent again is
        // refused.
        assertEquals("LEASE_EXPIRED", start(d, "clamp", NOW + 300_000L).code);
        // A renewed lease counts from now.
        Map<?, ?> renewed = (Map<?, ?>) start(d, "clamp", NOW + 400_000L).value;
        // A lease end 400_000 ms past server time gives the full 400_000 ms from the current
        // elapsed time.
        assertEquals(SystemClock.elapsedRealtime() + 400_000L, renewed.get("leaseDeadlineElapsedMillis"));
        assertEquals("running", tracking(d).get("state"));
    }

    @Test
    public void aStartQueuedBeforeAStopIsDropped() {
        Device d = granted();
        start(d, "stale", NOW + 600_000L);
        // Read before the stop, so the intent built below carries the generation of the start that
        // was stopped.
        long generation = DriverLocationService.generationCounter.get();
        d.call("stopTracking", args("stale"));
        assertNull(d.service);
        // The start Android delivers after the stop carries the old generation: nothing runs.
        LocationContext context = ContextCodec.parseLocationContext(context("stale"));
        Intent late = new Intent(RuntimeEnvironment.getApplication(), DriverLocationService.class).setAction("pl.tallevan.driver.START_LOCATION")
                .putExtra("generation", generation).putExtra("context", context.serialized).putExtra("deadlineElapsed", SystemClock.elapsedRealtime() + 60_000L);
        ServiceController<DriverLocationService> service = Robolectric.buildService(DriverLocationService.class, late).create().startCommand(0, 1);
        // The service built from the late intent stops itself without a location request or
        // listener, and the shared status stays stopped.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertNull(service.get().currentRequest);
        assertNull(service.get().locationListener);
        assertEquals("stopped", DriverLocationService.status);
        // Destroys the service this test built by hand.
        service.destroy();
    }

    @Test
    public void aFullQueueRefusesCollection() throws Exception {
        Device d = granted();
        LocationContext context = ContextCodec.parseLocationContext(context("full"));
        JSONArray stored = new JSONArray();
        for (int sequence = 1; sequence <= LocationSamples.MAX_SAMPLES; sequence++) {
            stored.put(new JSONObject().put("sequence", sequence).put("capturedAtMillis", NOW).put("latitude", 52.0).put("longitude", 21.0));
        }
        JSONObject queue = new JSONObject().put("nextSequence", LocationSamples.MAX_SAMPLES + 1).put("samples", stored);
        // MAX_SAMPLES stored samples, with nextSequence one past them, fill this context's queue
        // before any start.
        new LocationSamples(RuntimeEnvironment.getApplication()).store(context).writeBytes(queue.toString().getBytes(StandardCharsets.UTF_8));
        // A full queue refuses the start, and no service is left running.
        assertEquals("QUEUE_FULL", start(d, "full", NOW + 600_000L).code);
        assertNull(d.service);
        // One acknowledged sample makes room for one fix; numbering carries on.
        d.call("clearLocationSamples", args("full", "throughSequence", 1));
        assertEquals("starting", ((Map<?, ?>) start(d, "full", NOW + 600_000L).value).get("status"));
        d.location(52.0, 21.0);
        List<?> kept = samples(d.call("readLocationSamples", args("full", "limit", 100)));
        // Clearing sample 1 leaves MAX_SAMPLES - 1, so the new fix fills the last slot and sample
        // 2 is now the oldest.
        assertEquals(2, ((Map<?, ?>) kept.get(0)).get("sequence"));
        assertEquals("running", tracking(d).get("state"));
        d.idle(30_000);
        d.location(52.1, 21.1);
        // The next fix finds the queue full: the state becomes queue_full, lastError is QUEUE_FULL
        // and the service ends.
        assertEquals("queue_full", tracking(d).get("state"));
        assertEquals("QUEUE_FULL", tracking(d).get("lastError"));
        assertNull(d.service);
        // Clearing through MAX_SAMPLES removes samples 2 to MAX_SAMPLES, i.e. MAX_SAMPLES - 1 of
        // them.
        assertEquals(Map.of("removed", LocationSamples.MAX_SAMPLES - 1), d.call("clearLocationSamples", args("full", "throughSequence", LocationSamples.MAX_SAMPLES)).value);
        // The remaining fix is numbered MAX_SAMPLES + 1, so numbering carried on from the stored
        // nextSequence.
        assertEquals(LocationSamples.MAX_SAMPLES + 1, ((Map<?, ?>) samples(d.call("readLocationSamples", args("full"))).get(0)).get("sequence"));
    }
}
