/*
 * Drives driverHttpRequest and cancelDriverHttpRequest on a device signed in against a local test
 * server. signIn replaces the session credentials at expected revision 0, so each request here
 * passes expectedRevision 1 and the workspace scope from that sign-in. The tests cover a plain
 * bootstrap, requests refused before they are sent, a revision or origin that does not match the
 * session, and server replies judged on length, content type, encoding, redirects and
 * cancellation. Each reply goes through await, so requests run one at a time.
 */
package pl.tallevan.driver;

import static device.Device.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import device.Device;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 12: driverHttpRequest and cancelDriverHttpRequest against the driver API server. */
@RunWith(RobolectricTestRunner.class)
public class DriverHttpTest {
    /**
     * The only content type the tests send and expect; adding a charset parameter to it makes the
     * request refused.
     */
    static final String JSON = "application/json";
    Device device;
    Map<String, Object> scope;

    /** The app on a started server, signed in with the seed's credentials (revision 1). */
    static Device signIn() throws Exception {
        Device device = Device.launch();
        device.startServer("stubs/host/server/seed.json", 0);
        // Revision 0 is the expected revision on a fresh device; a successful replace moves it to
        // 1, which request() then passes.
        Map<String, Object> session = map("expectedRevision", 0, "identity", credentials(device, "identity"), "workspace", credentials(device, "workspace"));
        assertEquals("ok", device.await(device.call("replaceSessionCredentials", session)).status);
        return device;
    }

    static Map<String, Object> credentials(Device device, String kind) {
        // Token values carry the kind in them, for example identity-access-1, so the identity and
        // workspace credential sets differ.
        return map("scope", scope(device, kind), "accessToken", kind + "-access-1", "refreshToken", kind + "-refresh-1",
                "accessExpiresAtEpochMs", 4102444800000L);
    }

    static Map<String, Object> scope(Device device, String kind) {
        // An identity scope has origin, identity and installation only; the workspace kind adds
        // company, membership and both epochs, with deviceEpoch 1.
        Map<String, Object> scope = map("apiOrigin", device.server.origin, "identityId", "driver-anna", "installationId", "install-1");
        if (kind.equals("workspace")) {
            scope.putAll(map("companyId", "company-7", "membershipId", "member-42", "workspaceEpoch", 3, "deviceEpoch", 1));
        }
        return scope;
    }

    void start() throws Exception {
        this.device = signIn();
        this.scope = scope(this.device, "workspace");
    }

    @After
    public void quit() {
        this.device.quit();
    }

    Device.Reply request(String method, String path, Object... more) {
        // Each call gets a fresh random requestId; pairs in more are applied last with putAll, so
        // they replace these defaults, as the requestId and kind overrides rely on.
        Map<String, Object> arguments = map("requestId", java.util.UUID.randomUUID().toString(), "method", method, "path", "/api/driver/v1/" + path,
                "kind", "workspace", "scope", this.scope, "expectedRevision", 1);
        arguments.putAll(map(more));
        // await blocks until the asynchronous reply arrives, so this method returns the final
        // reply.
        return this.device.await(this.device.call("driverHttpRequest", arguments));
    }

    @Test
    public void bootstrapReturnsTheServersJson() throws Exception {
        start();
        Map<?, ?> reply = (Map<?, ?>) request("GET", "bootstrap").value;
        assertEquals(200, reply.get("status"));
        assertEquals(JSON, reply.get("contentType"));
        JSONObject body = new JSONObject(new String((byte[]) reply.get("body"), StandardCharsets.UTF_8));
        assertEquals("0b7d9e1f-2a3c-4b5d-8e6f-708192a3b4c5", body.getJSONObject("order").getString("assignmentId"));
        // An allowed path the server does not serve answers with its status, not an error.
        assertEquals(404, ((Map<?, ?>) request("POST", "events", "contentType", JSON,
                "body", "{\"event\":{\"type\":\"arrived\"}}".getBytes()).value).get("status"));
        // Cancelling an id with no request in flight returns false.
        assertEquals(false, this.device.call("cancelDriverHttpRequest", map("requestId", "00000000-0000-4000-8000-000000000009")).value);
        this.device.stopServer();
        // Once the server is stopped, the same bootstrap request fails as SERVER_UNAVAILABLE.
        assertEquals("SERVER_UNAVAILABLE", request("GET", "bootstrap").code);
    }

    @Test
    public void allowlistAndBodyRules() throws Exception {
        start();
        // Refused before sending: an unlisted path, a GET with a body, a POST with no content type
        // or with a charset parameter, an empty body, a 131,073-byte body (128 KiB + 1), a PUT
        // declared as JSON, a disallowed event type, the identity kind on a lease path, and a
        // requestId with an uppercase hex digit.
        Object[][] refused = {
            {"GET", "orders"},
            {"GET", "bootstrap", "body", new byte[]{1}},
            {"POST", "history/receipts", "body", "{}".getBytes()},
            {"POST", "history/receipts", "body", "{}".getBytes(), "contentType", JSON + "; charset=utf-8"},
            {"POST", "history/receipts", "body", new byte[0], "contentType", JSON},
            {"POST", "history/receipts", "body", new byte[131073], "contentType", JSON},
            {"PUT", "documents/batches/d1000000-0000-4000-8000-000000000001/files/scan_pdf", "body", new byte[]{1}, "contentType", JSON},
            {"POST", "events", "body", "{\"event\":{\"type\":\"correct_last\"}}".getBytes(), "contentType", JSON},
            {"GET", "tracking/lease", "kind", "identity"},
            {"GET", "bootstrap", "requestId", "00000000-0000-4000-8000-00000000000A"},
        };
        for (Object[] call : refused) {
            // Elements after method and path become the extra argument pairs.
            Object[] more = Arrays.copyOfRange(call, 2, call.length);
            assertEquals(Arrays.toString(call), "INVALID_HTTP_REQUEST", request((String) call[0], (String) call[1], more).code);
        }
        // expectedRevision 0 is stale because sign-in moved the revision to 1.
        assertEquals("SESSION_REVISION_CONFLICT", request("GET", "bootstrap", "expectedRevision", 0).code);
        Map<String, Object> otherOrigin = new LinkedHashMap<>(this.scope);
        otherOrigin.put("apiOrigin", "https://elsewhere.example");
        // A scope naming another apiOrigin than the signed-in session is refused before any
        // request is sent.
        assertEquals("API_ORIGIN_MISMATCH", request("GET", "bootstrap", "scope", otherOrigin).code);
    }

    /** On a fresh install, before any server is configured, the app's own origin is in force. */
    @Test
    public void freshInstallKeepsTheAppsOwnOrigin() {
        this.device = Device.launch();
        this.scope = map("apiOrigin", "https://localhost:8443", "identityId", "driver-1", "installationId", "install-1");
        // Signs in with identity credentials only, with no workspace and no server started.
        assertEquals("ok", this.device.await(this.device.call("replaceSessionCredentials", map("expectedRevision", 0, "identity", map("scope", this.scope,
                "accessToken", "access-1", "refreshToken", "refresh-1", "accessExpiresAtEpochMs", 1900000000000L), "workspace", null))).status);
        assertEquals("API_ORIGIN_MISMATCH", request("GET", "bootstrap", "kind", "identity").code);
    }

    /** Test handlers stand for a server misbehaving on receipt paths the stand-in does not serve. */
    @Test
    public void responseBoundsAndCancellation() throws Exception {
        start();
        // Row i answers on receipt path i. A body size of 0 means 1 MiB + 1 bytes sent with no
        // declared length, and status 0 marks the held request that gets cancelled. For example, a
        // 1,048,576-byte body passes, while 1,048,577 bytes is refused.
        Object[][] replies = { // status, content type, encoding, body bytes (0: 1 MiB + 1 of unknown length), outcome
            {200, JSON, null, 1048576, 200}, {200, JSON, null, 1048577, "INVALID_HTTP_RESPONSE"},
            {200, JSON, null, 0, "INVALID_HTTP_RESPONSE"}, {200, "text/html", null, 2, "INVALID_HTTP_RESPONSE"},
            {200, JSON, "gzip", 2, "INVALID_HTTP_RESPONSE"}, {302, JSON, null, 2, "SERVER_REDIRECT_REJECTED"},
            {0, JSON, null, 2, "REQUEST_CANCELLED"}};
        String requestId = "00000000-0000-4000-8000-00000000000c";
        AtomicBoolean cancelled = new AtomicBoolean();
        for (int i = 0; i < replies.length; i++) {
            Object[] reply = replies[i];
            this.device.server.https.createContext("/api/driver/v1/documents/batches/d0000000-0000-4000-8000-00000000000" + i + "/receipt", exchange -> {
                // Each body is spaces wrapped in braces, so the reply is valid JSON of the
                // requested size.
                byte[] body = new byte[(Integer) reply[3] == 0 ? 1048577 : (Integer) reply[3]];
                Arrays.fill(body, (byte) ' ');
                body[0] = '{';
                body[body.length - 1] = '}';
                exchange.getResponseHeaders().set("Content-Type", (String) reply[1]);
                if (reply[2] != null) {
                    exchange.getResponseHeaders().set("Content-Encoding", (String) reply[2]);
                }
                if ((Integer) reply[0] == 0) { // holds the request until the Dart side cancels it, on the main thread
                    // The cancel is posted to the main looper so it runs while this handler thread
                    // sleeps; its boolean result is kept for the final assertion.
                    new Handler(Looper.getMainLooper()).post(() -> cancelled.set((Boolean) this.device.call("cancelDriverHttpRequest", map("requestId", requestId)).value));
                    try {
                        Thread.sleep(10_000);
                    } catch (InterruptedException stopped) {
                    }
                }
                // Math.max turns status 0 into 200 for the held request; a length of 0 makes
                // HttpServer stream the body without declaring its length.
                exchange.sendResponseHeaders(Math.max(200, (Integer) reply[0]), (Integer) reply[3]);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
        }
        for (int i = 0; i < replies.length; i++) {
            // One requestId serves every row because await finishes each request before the next
            // starts.
            Device.Reply reply = request("GET", "documents/batches/d0000000-0000-4000-8000-00000000000" + i + "/receipt", "requestId", requestId);
            // The outcome compared is the error code when there is one, otherwise the HTTP status
            // in the reply value.
            assertEquals(String.valueOf(i), replies[i][4], reply.code != null ? reply.code : ((Map<?, ?>) reply.value).get("status"));
        }
        assertTrue(cancelled.get());
    }
}
