/*
 * Checks the new-assignment notice by feeding bootstraps to AssignmentNotifier, either directly or
 * through the server tracking monitor of a signed-in device. Each test then reads notification
 * 8042 back from Robolectric's NotificationManager shadow. The tests tell a fresh post from none
 * by object identity: the same Notification instance as before means nothing new was posted. Seen
 * ids are kept per workspace scope, so changing only deviceEpoch starts a fresh list. Each test
 * launches its own device, and the @After hook stops tracking before quitting it.
 */
package pl.tallevan.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import device.Device;
import java.util.Map;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import unnamed.AssignmentNotifier;
import unnamed.DriverSupport;
import unnamed.ErrorGuard;

/**
 * Job 16: a bootstrap naming an active assignment posts notification 8042 once per assignment
 * and workspace scope, in the language of the production app state.
 */
@RunWith(RobolectricTestRunner.class)
public class AssignmentNoticeTest {
    /**
     * Origin configured through ErrorGuard for the tests that call the notifier directly; scope()
     * carries it as apiOrigin.
     */
    static final String ORIGIN = "https://localhost:8443";
    Device device;

    @After
    public void quit() {
        // Tracking is stopped after every test because the first test starts the server tracking
        // monitor; tests that never start it pass through the same call.
        DriverSupport.stopTracking(RuntimeEnvironment.getApplication(), null);
        this.device.quit();
    }

    static Notification notice() {
        // Returns the notification posted under id 8042, or null when there is none.
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(8042);
    }

    static Map<String, Object> scope(int deviceEpoch) {
        // Only deviceEpoch varies, so epochs 1 and 2 give two different scopes with the same
        // company, membership and workspaceEpoch.
        return Device.map("apiOrigin", ORIGIN, "identityId", "driver-anna", "installationId", "install-1", "companyId", "company-7",
                "membershipId", "member-42", "workspaceEpoch", 3, "deviceEpoch", deviceEpoch);
    }

    /** A bootstrap of the scope's workspace whose order is the assignment in the state. */
    static JSONObject bootstrap(int deviceEpoch, String assignmentId, String state) throws Exception {
        // The workspace origin of the bootstrap is the scope without apiOrigin and identityId;
        // identityId is carried in the identity object instead.
        JSONObject origin = new JSONObject(scope(deviceEpoch));
        origin.remove("apiOrigin");
        origin.remove("identityId");
        return new JSONObject().put("identity", new JSONObject().put("identityId", "driver-anna")).put("workspace", new JSONObject().put("origin", origin))
                .put("order", new JSONObject().put("companyId", "company-7").put("membershipId", "member-42").put("state", state).put("assignmentId", assignmentId));
    }

    static String id(int n) {
        // Zero-pads a counter into the last group of a UUID-shaped id, so id(5) ends in
        // 000000000005 and id(128) ends in 000000000128.
        return String.format("00000000-0000-4000-8000-%012d", n);
    }

    static Notification post(int deviceEpoch, String assignmentId, String state) throws Exception {
        // Runs the notifier on one bootstrap and returns whatever is posted afterwards, which may
        // be a notice left by an earlier call.
        AssignmentNotifier.notifyNewAssignment(RuntimeEnvironment.getApplication(), scope(deviceEpoch), bootstrap(deviceEpoch, assignmentId, state));
        return notice();
    }

    @Test
    public void theServerWorkersBootstrapPostsOneNoticeInTheAppLanguage() throws Exception {
        this.device = DriverHttpTest.signIn();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCESS_FINE_LOCATION",
                "android.permission.ACCESS_BACKGROUND_LOCATION", "android.permission.POST_NOTIFICATIONS");
        // The production app state is set to Polish before the monitor starts, so the first notice
        // is expected with the Polish title.
        assertEquals("ok", this.device.await(this.device.call("writeAppState", Device.map("stateNamespace", "production", "json", "{\"language\":\"pl\"}"))).status);
        this.device.call("startServerTrackingMonitor", Device.map("apiOrigin", this.device.server.origin, "workspaceScope", DriverHttpTest.scope(this.device, "workspace")));
        // A second of device time lets the server worker run its first bootstrap and post the
        // notice.
        this.device.idle(1000);
        Notification first = notice();
        assertEquals("Nowe zlecenie", first.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The next bootstrap, a minute on, names the same assignment: no second notice.
        long bootstrappedAt = DriverLocationService.instance.serverWorker.lastBootstrapAt;
        this.device.idle(60_000);
        assertTrue(DriverLocationService.instance.serverWorker.lastBootstrapAt > bootstrappedAt);
        assertSame(first, notice());
    }

    @Test
    public void theSeenListHoldsTheLatestIdsOfOneScope() throws Exception {
        this.device = Device.launch();
        ErrorGuard.configureApiOrigin(RuntimeEnvironment.getApplication(), ORIGIN);
        // A completed assignment posts nothing, and it does not mark the id as seen either,
        // because the assigned call right after it still posts.
        assertNull(post(1, id(0), "completed"));
        Notification first = post(1, id(0), "assigned");
        assertEquals("New order", first.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The same id in the same scope leaves the posted notice object unchanged, even though the
        // state moved on.
        assertSame(first, post(1, id(0), "enRoute"));
        // Another scope starts an empty seen list.
        Notification other = post(2, id(0), "arrived");
        assertNotSame(first, other);
        // The list keeps the latest 128 ids: after 127 newer ones an id is still seen, after 128 not.
        for (int n = 1; n <= 127; n++) {
            post(2, id(n), "departed");
        }
        Notification latest = notice();
        assertSame(latest, post(2, id(0), "departed"));
        post(2, id(128), "departed");
        assertNotSame(notice(), post(2, id(0), "departed"));
    }

    @Test
    public void aBootstrapOfAnotherWorkspaceOrOwnerIsRefused() throws Exception {
        // Three bootstraps the extractor must refuse: another deviceEpoch, another membershipId on
        // the order, and an assignment id that is not a UUID.
        JSONObject otherDevice = bootstrap(2, id(1), "assigned");
        JSONObject otherOwner = bootstrap(1, id(1), "assigned");
        otherOwner.getJSONObject("order").put("membershipId", "member-9");
        JSONObject notUuid = bootstrap(1, "order-100", "assigned");
        this.device = Device.launch();
        for (JSONObject refused : new JSONObject[]{otherDevice, otherOwner, notUuid}) {
            try {
                AssignmentNotifier.extractAssignmentId(refused, scope(1));
                fail(refused + " accepted");
            } catch (IllegalArgumentException expected) {
                // not this workspace's bootstrap
            }
        }
        // A null order is not an error: it yields no id, while a matching bootstrap in the arrived
        // state returns its UUID unchanged.
        assertNull(AssignmentNotifier.extractAssignmentId(bootstrap(1, id(1), "assigned").put("order", JSONObject.NULL), scope(1)));
        assertEquals(id(1), AssignmentNotifier.extractAssignmentId(bootstrap(1, id(1), "arrived"), scope(1)));
    }
}
