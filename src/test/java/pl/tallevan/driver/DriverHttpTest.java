package pl.tallevan.driver;

import static org.junit.Assert.assertEquals;

import device.Device;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 12: driverHttpRequest and cancelDriverHttpRequest against the driver API server. */
@RunWith(RobolectricTestRunner.class)
public class DriverHttpTest {
    Device device;
    Map<String, Object> scope;

    /** The app on a started server, signed in with the seed's credentials (revision 1). */
    static Device signIn() throws Exception {
        Device device = Device.launch();
        device.startServer("stubs/host/server/seed.json", 0);
        Map<String, Object> session = map("expectedRevision", 0, "identity", credentials(device, "identity"), "workspace", credentials(device, "workspace"));
        assertEquals("ok", device.await(device.call("replaceSessionCredentials", session)).status);
        return device;
    }

    static Map<String, Object> credentials(Device device, String kind) {
        return map("scope", scope(device, kind), "accessToken", kind + "-access-1", "refreshToken", kind + "-refresh-1",
                "accessExpiresAtEpochMs", 4102444800000L);
    }

    static Map<String, Object> scope(Device device, String kind) {
        Map<String, Object> scope = map("apiOrigin", device.server.origin, "identityId", "driver-anna", "installationId", "install-1");
        if (kind.equals("workspace")) {
            scope.putAll(map("companyId", "company-7", "membershipId", "member-42", "workspaceEpoch", 3, "deviceEpoch", 1));
        }
        return scope;
    }

    static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    @Before
    public void start() throws Exception {
        this.device = signIn();
        this.scope = scope(this.device, "workspace");
    }

    @After
    public void quit() {
        this.device.quit();
    }

    Device.Reply request(String method, String path, Object... more) {
        Map<String, Object> arguments = map("requestId", java.util.UUID.randomUUID().toString(), "method", method, "path", "/api/driver/v1/" + path,
                "kind", "workspace", "scope", this.scope, "expectedRevision", 1);
        arguments.putAll(map(more));
        return this.device.await(this.device.call("driverHttpRequest", arguments));
    }

    @Test
    public void bootstrapReturnsTheServersJson() throws Exception {
        Map<?, ?> reply = (Map<?, ?>) request("GET", "bootstrap").value;
        assertEquals(200, reply.get("status"));
        assertEquals("application/json", reply.get("contentType"));
        JSONObject body = new JSONObject(new String((byte[]) reply.get("body"), StandardCharsets.UTF_8));
        assertEquals("0b7d9e1f-2a3c-4b5d-8e6f-708192a3b4c5", body.getJSONObject("order").getString("assignmentId"));
        // An allowed path the server does not serve answers with its status, not an error.
        assertEquals(404, ((Map<?, ?>) request("POST", "events", "contentType", "application/json",
                "body", "{\"event\":{\"type\":\"arrived\"}}".getBytes()).value).get("status"));
        assertEquals(false, this.device.call("cancelDriverHttpRequest", map("requestId", "00000000-0000-4000-8000-000000000009")).value);
        this.device.stopServer();
        assertEquals("SERVER_UNAVAILABLE", request("GET", "bootstrap").code);
    }

    @Test
    public void allowlistAndBodyRules() {
        Object[][] refused = {
            {"GET", "orders"},                                        // not on the allowlist
            {"DELETE", "bootstrap"},                                  // no such method
            {"GET", "bootstrap", "body", new byte[]{1}},              // GET carries no body
            {"POST", "history/receipts", "body", "{}".getBytes()},    // POST needs its content type
            {"POST", "history/receipts", "body", "{}".getBytes(), "contentType", "application/json; charset=utf-8"},
            {"POST", "history/receipts", "body", new byte[0], "contentType", "application/json"},
            {"POST", "history/receipts", "body", new byte[131073], "contentType", "application/json"},
            {"PUT", "documents/batches/d1000000-0000-4000-8000-000000000001/files/scan_pdf", "body", new byte[]{1}, "contentType", "application/json"},
            {"POST", "events", "body", "{\"event\":{\"type\":\"correct_last\"}}".getBytes(), "contentType", "application/json"},
            {"POST", "events", "body", "{\"event\":{\"reverseOf\":\"x\"}}".getBytes(), "contentType", "application/json"},
            {"GET", "tracking/lease", "kind", "identity"},            // identity only for bootstrap, workspace, auth/revoke
            {"GET", "bootstrap", "requestId", "00000000-0000-4000-8000-00000000000A"},
        };
        for (Object[] call : refused) {
            Object[] more = java.util.Arrays.copyOfRange(call, 2, call.length);
            assertEquals(java.util.Arrays.toString(call), "INVALID_HTTP_REQUEST", request((String) call[0], (String) call[1], more).code);
        }
        assertEquals("SESSION_REVISION_CONFLICT", request("GET", "bootstrap", "expectedRevision", 0).code);
        Map<String, Object> otherOrigin = new LinkedHashMap<>(this.scope);
        otherOrigin.put("apiOrigin", "https://elsewhere.example");
        assertEquals("API_ORIGIN_MISMATCH", request("GET", "bootstrap", "scope", otherOrigin).code);
    }
}
