package pl.tallevan.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import device.Device;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 10: writeAppState and readAppState, per namespace, sensitive keys refused, 2 MiB cap. */
@RunWith(RobolectricTestRunner.class)
public class AppStateTest {
    static Map<String, Object> state(String json, String namespace) {
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("json", json);
        if (namespace != null) {
            arguments.put("stateNamespace", namespace);
        }
        return arguments;
    }

    static String code(Device.Reply reply) {
        return reply.status + " " + reply.code;
    }

    @Test
    public void writesAndReadsBackPerNamespaceEncrypted() throws Exception {
        Device device = Device.launch();
        assertNull(device.call("readAppState", null).value);
        assertEquals(true, device.call("writeAppState", state("{\"language\":\"pl\"}", null)).value);
        assertEquals("{\"language\":\"pl\"}", device.call("readAppState", null).value);
        // production is its own store: written apart, read apart, sandbox untouched.
        assertNull(device.call("readAppState", state(null, "production")).value);
        assertEquals(true, device.call("writeAppState", state("{\"language\":\"en\"}", "production")).value);
        assertEquals("{\"language\":\"en\"}", device.call("readAppState", state(null, "production")).value);
        assertEquals("{\"language\":\"pl\"}", device.call("readAppState", new HashMap<>()).value);
        // A bare JSON string lands in sandbox.
        assertEquals(true, device.call("writeAppState", "{\"language\":\"de\"}").value);
        assertEquals("{\"language\":\"de\"}", device.call("readAppState", state(null, "sandbox")).value);
        // The file on the device holds no plain text.
        File file = new File(device.activity.getNoBackupFilesDir(), "driver_app_state.sandbox.v1.enc");
        assertFalse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1).contains("language"));
        // Other namespaces, and a namespace that is not a string, are refused on both calls.
        assertEquals("error INVALID_APP_STATE_NAMESPACE", code(device.call("writeAppState", state("{}", "other"))));
        assertEquals("error INVALID_APP_STATE_NAMESPACE", code(device.call("readAppState", state(null, "other"))));
        assertEquals("error INVALID_APP_STATE_NAMESPACE", code(device.call("readAppState", Collections.singletonMap("stateNamespace", null))));
        assertEquals("error INVALID_ARGUMENT", code(device.call("writeAppState", new HashMap<>())));
    }

    @Test
    public void sensitiveKeysAreRefusedAnywhereInTheTree() {
        Device device = Device.launch();
        String[] refused = {
                "{\"a\":{\"refreshToken\":\"x\"}}",
                "{\"list\":[1,{\"deep\":[{\"Access-Token\":\"x\"}]}]}",
                "{\"SMS_CODE\":1}",
                "{\"a\":{\"b\":{\"private_key\":null}}}",
        };
        for (String json : refused) {
            assertEquals(json, "error APP_STATE_SENSITIVE", code(device.call("writeAppState", state(json, null))));
        }
        // Only whole key names count, not values or longer names.
        String allowed = "{\"pinned\":true,\"secrets2\":1,\"note\":\"password\",\"tokens\":[\"refreshToken\"]}";
        assertEquals(true, device.call("writeAppState", state(allowed, null)).value);
        // A refused write leaves the stored state as it was.
        assertEquals("error APP_STATE_SENSITIVE", code(device.call("writeAppState", state("{\"pin\":\"1234\"}", null))));
        assertEquals(allowed, device.call("readAppState", null).value);
        // The walk is bounded: 64 levels pass, 65 fail.
        assertEquals(true, device.call("writeAppState", state("{\"n\":".repeat(64) + "{}" + "}".repeat(64), null)).value);
        assertEquals("error APP_STATE_TOO_DEEP", code(device.call("writeAppState", state("{\"a\":" + "[".repeat(64) + "{}" + "]".repeat(64) + "}", null))));
    }

    @Test
    public void theCapIsTwoMebibytesOfUtf8() {
        Device device = Device.launch();
        // {"b":"…"} has 8 bytes around the text; two-byte characters fill it to exactly 2 MiB.
        String exact = "{\"b\":\"" + "\u0105".repeat((2097152 - 8) / 2) + "\"}";
        assertEquals(true, device.call("writeAppState", state(exact, "production")).value);
        assertEquals(exact, device.call("readAppState", state(null, "production")).value);
        assertEquals("error APP_STATE_TOO_LARGE", code(device.call("writeAppState", state(exact.replace("\"}", "x\"}"), "production"))));
    }
}
