/*
 * Checks refreshSessionCredentials for a workspace session on a device that DriverHttpTest.signIn
 * prepares before each test and that is quit after it. Each call passes through the device's await
 * before its reply is read. The replace helper stores bundles with a chosen identity id and
 * refresh token, so each refresh meets a different server answer, and the test checks which
 * session error code that answer maps to. Each expected revision is one past the last successful
 * replace or refresh, which shows that a failed refresh leaves the revision where it was.
 */
package pl.tallevan.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import device.Device;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 11 (refresh): refreshSessionCredentials rotates the credentials through auth/refresh. */
@RunWith(RobolectricTestRunner.class)
public class SessionRefreshTest {
    Device device;
    Map<String, Object> scope;

    @Before
    public void signIn() throws Exception {
        this.device = DriverHttpTest.signIn();
        // Kept in a field so a test can change its identityId to match the bundles the replace
        // helper stores.
        this.scope = DriverHttpTest.scope(this.device, "workspace");
    }

    @After
    public void quit() {
        this.device.quit();
    }

    Device.Reply refresh(long expectedRevision) {
        return this.device.await(this.device.call("refreshSessionCredentials", Device.map("kind", "workspace", "scope", this.scope,
                "expectedRevision", expectedRevision)));
    }

    /** replaceSessionCredentials at the revision, with the seed's tokens, the refresh token replaced. */
    void replace(long expectedRevision, String identityId, String refreshToken) {
        Map<String, Object> identity = DriverHttpTest.credentials(this.device, "identity");
        Map<String, Object> workspace = DriverHttpTest.credentials(this.device, "workspace");
        ((Map<String, Object>) identity.get("scope")).put("identityId", identityId);
        ((Map<String, Object>) workspace.get("scope")).put("identityId", identityId);
        workspace.put("refreshToken", refreshToken);
        assertEquals("ok", this.device.await(this.device.call("replaceSessionCredentials", Device.map("expectedRevision", expectedRevision,
                "identity", identity, "workspace", workspace))).status);
    }

    @Test
    public void refreshStoresRotatedTokensAtTheNextRevision() {
        // The sign-in left revision 1, so the refresh names 1 and stores the rotated tokens at
        // revision 2.
        assertEquals(2L, ((Number) ((Map<?, ?>) refresh(1).value).get("revision")).longValue());
        Map<?, ?> read = (Map<?, ?>) this.device.await(this.device.call("readSessionCredentials", Device.map("kind", "workspace",
                "scope", this.scope, "expectedRevision", 2))).value;
        Map<?, ?> credentials = (Map<?, ?>) read.get("credentials");
        // The stored tokens must differ from the seed's, showing that the rotated pair was
        // written.
        assertNotEquals("workspace-access-1", credentials.get("accessToken"));
        assertNotEquals("workspace-refresh-1", credentials.get("refreshToken"));
        // The server takes the new access token.
        Map<String, Object> bootstrap = Device.map("requestId", "00000000-0000-4000-8000-000000000001", "method", "GET",
                "path", "/api/driver/v1/bootstrap", "kind", "workspace", "scope", this.scope, "expectedRevision", 2);
        // A request at revision 2 with the workspace scope gets status 200, so the server takes
        // the rotated access token.
        assertEquals(200, ((Map<?, ?>) this.device.await(this.device.call("driverHttpRequest", bootstrap)).value).get("status"));
    }

    @Test
    public void refreshErrorsMapToSessionCodes() {
        assertEquals("SESSION_REVISION_CONFLICT", refresh(0).code);
        // Without expectedRevision the call is refused as an argument error, not as a conflict.
        assertEquals("INVALID_SESSION_ARGUMENT", this.device.await(this.device.call("refreshSessionCredentials",
                Device.map("kind", "workspace", "scope", this.scope))).code);
        // The server rotates the token but answers for its own identity: the scope cannot be confirmed.
        replace(1, "driver-bob", "workspace-refresh-1");
        this.scope.put("identityId", "driver-bob");
        // The replace moved the revision to 2; after this uncertain refresh the next replace still
        // names 2, so no revision was used up.
        assertEquals("SESSION_REFRESH_UNCERTAIN", refresh(2).code);
        // The seed's refresh token was rotated away: the server refuses it.
        replace(2, "driver-anna", "workspace-refresh-1");
        this.scope.put("identityId", "driver-anna");
        // The unauthorized refresh also left the revision at 3, and a null refresh token is
        // refused the same way.
        assertEquals("SESSION_UNAUTHORIZED", refresh(3).code);
        replace(3, "driver-anna", null);
        assertEquals("SESSION_UNAUTHORIZED", refresh(4).code);
        // No answer: the outcome is unknown.
        replace(4, "driver-anna", "any-token");
        this.device.stopServer();
        // With the server stopped there is no answer, so the result is uncertain rather than
        // unauthorized.
        assertEquals("SESSION_REFRESH_UNCERTAIN", refresh(5).code);
    }
}
