/*
 * Drives the session-credential methods of a launched Device through replace, read, clear and
 * metadata calls, and checks each reply as a status plus either its value or its error code. Small
 * helpers build an identity scope, a credential bundle around that scope and the replace call, so
 * each test varies only the origin, the refresh token or the expected revision. Every change names
 * the revision it expects, and the tests chain these revisions in order: a fresh device reports
 * revision 0, each successful replace or clear moves it on by one, and a stale or malformed
 * revision is refused.
 */
package pl.tallevan.driver;

import static device.Device.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import device.Device;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 11 without refresh: replace, read and clear the session credentials, and their metadata. */
@RunWith(RobolectricTestRunner.class)
public class SessionCredentialsTest {
    /**
     * Only the origin varies; the identity and installation ids stay fixed, so two scopes differ
     * exactly where a test changes them.
     */
    static Map<String, Object> scope(String apiOrigin) {
        return map("apiOrigin", apiOrigin, "identityId", "driver-1", "installationId", "install-1");
    }

    /**
     * The access token and expiry are fixed; refreshToken may be null, and the origin test stores
     * bundles that way.
     */
    static Map<String, Object> bundle(Map<String, Object> scope, Object refreshToken) {
        return map("scope", scope, "accessToken", "access-1", "refreshToken", refreshToken, "accessExpiresAtEpochMs", 1900000000000L);
    }

    /**
     * The caller passes the revision it believes is current; workspace may be null to store an
     * identity bundle alone.
     */
    static Device.Reply replace(Device device, Object expectedRevision, Map<String, Object> identity, Map<String, Object> workspace) {
        return device.call("replaceSessionCredentials", map("expectedRevision", expectedRevision, "identity", identity, "workspace", workspace));
    }

    /**
     * Joins status and error code, e.g. "error SESSION_REVISION_CONFLICT", so one assertEquals
     * checks both.
     */
    static String code(Device.Reply reply) {
        return reply.status + " " + reply.code;
    }

    /**
     * Joins status and value, so a single string comparison pins the revision and both scopes at
     * once.
     */
    static String scopes(Device.Reply reply) {
        return reply.status + " " + reply.value;
    }

    @Test
    public void replacesReadsAndClearsTheEncryptedSession() throws Exception {
        Device device = Device.launch();
        Map<String, Object> scope = scope("https://localhost:8443");
        String active = "ok {revision=1, identityScope={apiOrigin=https://localhost:8443, identityId=driver-1, installationId=install-1}, workspaceScope=null}";
        assertEquals("ok {revision=0, identityScope=null, workspaceScope=null}", scopes(device.call("readSessionMetadata", null)));
        // Replacing revision 0 answers with the same metadata a later read returns: revision 1,
        // the identity scope and a null workspace scope.
        assertEquals(active, scopes(replace(device, 0, bundle(scope, "refresh-1"), null)));
        assertEquals(active, scopes(device.call("readSessionMetadata", null)));
        // The read names revision 1, the kind and the exact stored scope; the reply gives the
        // revision back as the long 1L.
        Device.Reply read = device.call("readSessionCredentials", map("expectedRevision", 1, "kind", "identity", "scope", scope));
        assertEquals(map("revision", 1L, "kind", "identity", "credentials", bundle(scope, "refresh-1")), read.value);
        File vault = new File(device.activity.getNoBackupFilesDir(), "driver_session.v1.enc");
        // Read as ISO-8859-1 so each byte maps to one char; the access token must not appear in
        // that text.
        assertFalse(new String(Files.readAllBytes(vault.toPath()), StandardCharsets.ISO_8859_1).contains("access-1"));
        String cleared = "ok {revision=2, identityScope=null, workspaceScope=null}";
        assertEquals(cleared, scopes(device.call("clearSessionCredentials", map("expectedRevision", 1))));
        assertEquals(cleared, scopes(device.call("readSessionMetadata", null)));
        // After the clear, even the current revision 2 cannot read identity credentials: with no
        // active scope the answer is a scope mismatch, not a revision conflict.
        assertEquals("error SESSION_SCOPE_MISMATCH", code(device.call("readSessionCredentials", map("expectedRevision", 2, "kind", "identity", "scope", scope))));
    }

    @Test
    public void apiOriginMustBeABareLowerCaseHttpsOrigin() {
        Device device = Device.launch();
        // Each entry breaks one rule: a path, a trailing slash, plain http, the default port
        // written out, an upper-case host, user info, a query, a fragment, a leading-zero port,
        // port 0, no scheme, or an overlong host of 250 letters plus a suffix.
        String[] refused = {"https://localhost:8443/api", "https://localhost:8443/", "http://localhost:8443", "https://localhost:443",
                "https://LOCALHOST:8443", "https://user@localhost:8443", "https://localhost:8443?a=1", "https://localhost:8443#a",
                "https://localhost:08443", "https://localhost:0", "localhost:8443", "https://" + "a".repeat(250) + ".pl"};
        for (String origin : refused) {
            // The origin is the assertion message, so a failure names the case that got through.
            assertEquals(origin, "error INVALID_SESSION_ARGUMENT", code(replace(device, 0, bundle(scope(origin), null), null)));
        }
        // None of them moved the revision: a valid origin still replaces revision 0.
        assertEquals("ok", replace(device, 0, bundle(scope("https://driver.example.pl"), null), null).status);
        // The first valid replace moved the revision to 1, so this one must name 1; port 65535,
        // the top of the range, is accepted.
        assertEquals("ok", replace(device, 1, bundle(scope("https://localhost:65535"), null), null).status);
    }

    @Test
    public void everyChangeNamesTheRevisionItReplaces() {
        Device device = Device.launch();
        Map<String, Object> scope = scope("https://localhost:8443");
        Map<String, Object> workspaceScope = new LinkedHashMap<>(scope);
        // The workspace scope copies the identity's origin and ids, then adds the company,
        // membership and epoch fields.
        workspaceScope.putAll(map("companyId", "company-1", "membershipId", "member-1", "workspaceEpoch", 3L, "deviceEpoch", 4L));
        // One replace at revision 0 stores both bundles and moves the revision to 1.
        assertEquals("ok", replace(device, 0, bundle(scope, null), bundle(workspaceScope, "refresh-2")).status);
        // Stale, negative, fractional or missing revisions change nothing.
        assertEquals("error SESSION_REVISION_CONFLICT", code(replace(device, 0, bundle(scope, null), null)));
        // Revision 2 is ahead of the current 1, and it conflicts just as an older revision does.
        assertEquals("error SESSION_REVISION_CONFLICT", code(device.call("clearSessionCredentials", map("expectedRevision", 2L))));
        assertEquals("error SESSION_REVISION_CONFLICT", code(device.call("readSessionCredentials", map("expectedRevision", 0, "kind", "identity", "scope", scope))));
        // Negative, fractional (1.0), missing or extra-keyed revisions are refused as malformed
        // arguments, not as conflicts.
        assertEquals("error INVALID_SESSION_ARGUMENT", code(device.call("clearSessionCredentials", map("expectedRevision", -1))));
        assertEquals("error INVALID_SESSION_ARGUMENT", code(device.call("clearSessionCredentials", map("expectedRevision", 1.0))));
        assertEquals("error INVALID_SESSION_ARGUMENT", code(device.call("clearSessionCredentials", map())));
        assertEquals("error INVALID_SESSION_ARGUMENT", code(device.call("clearSessionCredentials", map("expectedRevision", 1, "force", true))));
        // A workspace must share the identity's origin and ids.
        Map<String, Object> otherDriver = new LinkedHashMap<>(workspaceScope);
        otherDriver.put("identityId", "driver-2");
        // The workspace differs from the identity only in identityId; the refused replace leaves
        // the revision at 1, which the reads below rely on.
        assertEquals("error INVALID_SESSION_ARGUMENT", code(replace(device, 1, bundle(scope, null), bundle(otherDriver, null))));
        // Reads name the exact active scope of their kind.
        Device.Reply workspace = device.call("readSessionCredentials", map("expectedRevision", 1, "kind", "workspace", "scope", workspaceScope));
        // The workspace read returns the bundle stored at revision 0, with its own refresh token.
        assertEquals(bundle(workspaceScope, "refresh-2"), ((Map<?, ?>) workspace.value).get("credentials"));
        assertEquals("error SESSION_SCOPE_MISMATCH", code(device.call("readSessionCredentials", map("expectedRevision", 1, "kind", "workspace", "scope", otherDriver))));
        // A kind such as device is an argument error, not a mismatch.
        assertEquals("error INVALID_SESSION_ARGUMENT", code(device.call("readSessionCredentials", map("expectedRevision", 1, "kind", "device", "scope", scope))));
        // The right revision moves it on by one, then the old one is stale.
        assertEquals("ok", replace(device, 1, bundle(scope, "refresh-3"), null).status);
        // The replace at 1 moved the revision to 2, so clearing at 2 succeeds and gives 3 with
        // both scopes null.
        assertEquals("ok {revision=3, identityScope=null, workspaceScope=null}", scopes(device.call("clearSessionCredentials", map("expectedRevision", 2))));
        assertEquals("error SESSION_REVISION_CONFLICT", code(device.call("clearSessionCredentials", map("expectedRevision", 2))));
    }
}
