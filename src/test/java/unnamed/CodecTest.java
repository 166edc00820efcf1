package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The channel codecs: each encoding decodes back to what was sent. */
@RunWith(RobolectricTestRunner.class)
public class CodecTest {
    /** An encoded buffer as it reaches the other side: from 0 to the encoder's position. */
    static ByteBuffer sent(ByteBuffer encoded) {
        encoded.flip();
        return encoded;
    }

    static byte[] bytes(ByteBuffer buffer) {
        byte[] bytes = new byte[buffer.remaining()];
        buffer.duplicate().get(bytes);
        return bytes;
    }

    @Test
    public void standardMethodCodecRoundTripsCallsAndEnvelopes() {
        Map<Object, Object> args = new LinkedHashMap<>();
        args.put("none", null);
        args.put("flags", Arrays.asList(true, false));
        args.put("int", -7);
        args.put("long", 1L << 40);
        args.put("text", "zażółć");
        args.put("double", 2.5); // after an odd-length string: aligned to 8 bytes
        args.put("bytes", new byte[]{1, 2, 3});
        args.put(3, Collections.singletonMap("nested", 0.1));
        args.put("long string", String.join("", Collections.nCopies(300, "x"))); // 16-bit size
        args.put("big bytes", new byte[70_000]); // 32-bit size
        DefaultHandler codec = DefaultHandler.INSTANCE;
        ChannelHolder call = codec.decodeMethodCall(sent(codec.encodeMethodCall(new ChannelHolder("m", args))));
        assertEquals("m", call.method);
        assertTrue(BaseTask.equal(args, call.arguments));
        assertEquals(args.keySet(), ((Map) call.arguments).keySet());

        assertTrue(BaseTask.equal(args, codec.decodeEnvelope(sent(codec.encodeSuccessEnvelope(args)))));
        assertArrayEquals(new byte[]{0, 0}, bytes(sent(codec.encodeSuccessEnvelope(null))));
        PlatformException error = assertThrows(PlatformException.class,
                () -> codec.decodeEnvelope(sent(codec.encodeErrorWithDetails(Arrays.asList(1, "x"), "CODE", "failed"))));
        assertEquals("CODE", error.code);
        assertEquals("failed", error.getMessage());
        assertEquals(Arrays.asList(1, "x"), error.details);

        // Trailing bytes, an unknown type and a non-string method are corrupt messages.
        ByteBuffer trailing = ByteBuffer.allocateDirect(3).put(new byte[]{0, 0, 0});
        assertThrows(IllegalArgumentException.class, () -> codec.decodeEnvelope(sent(trailing)));
        assertThrows(IllegalArgumentException.class, () -> new uh().decode(ByteBuffer.wrap(new byte[]{99})));
        assertThrows(IllegalArgumentException.class,
                () -> codec.decodeMethodCall(sent(codec.encodeSuccessEnvelope(null))));
        assertThrows(IllegalArgumentException.class, () -> new uh().encode(new Object()));
    }

    @Test
    public void jsonMethodCodecRoundTripsCallsAndEnvelopes() throws Exception {
        ProfileInstallerCodec codec = ProfileInstallerCodec.CODE_0;
        Map<String, Object> args = new LinkedHashMap<>();
        args.put("key", "ä\"quoted\"");
        args.put("list", Arrays.asList(1, null, true));
        ChannelHolder call = codec.decodeMethodCall(sent(codec.encodeMethodCall(new ChannelHolder("doIt", args))));
        assertEquals("doIt", call.method);
        JSONObject decoded = (JSONObject) call.arguments;
        assertEquals("ä\"quoted\"", decoded.getString("key"));
        assertEquals(new JSONArray("[1,null,true]").toString(), decoded.getJSONArray("list").toString());
        assertNull(codec.decodeMethodCall(sent(codec.encodeMethodCall(new ChannelHolder("noArgs", null)))).arguments);

        assertEquals("[\"ok\"]", Utf8Codec.decode(sent(codec.encodeSuccessEnvelope("ok"))));
        assertEquals("ok", codec.decodeEnvelope(sent(codec.encodeSuccessEnvelope("ok"))));
        assertNull(codec.decodeEnvelope(sent(codec.encodeSuccessEnvelope(null))));
        PlatformException error = assertThrows(PlatformException.class,
                () -> codec.decodeEnvelope(sent(codec.encodeErrorWithDetails(Collections.singletonMap("at", 2), "E1", null))));
        assertEquals("E1", error.code);
        assertNull(error.getMessage());
        assertEquals(2, ((JSONObject) error.details).getInt("at"));
        // The uncaught-exception reply carries a fourth slot, the stack trace.
        assertEquals("[\"error\",\"boom\",null,\"trace\"]", Utf8Codec.decode(sent(codec.encodeErrorEnvelope("boom", "trace"))));

        for (String bad : new String[]{"[1,2]", "[1] []", "[1,\"m\",null]", "{\"method\":"}) {
            assertThrows(bad, IllegalArgumentException.class, () -> codec.decodeEnvelope(sent(Utf8Codec.encode(bad))));
        }
        for (String bad : new String[]{"{\"method\":1}", "{\"args\":1}", "[\"m\"]", "{\"method\":\"m\"} 1"}) {
            assertThrows(bad, IllegalArgumentException.class, () -> codec.decodeMethodCall(sent(Utf8Codec.encode(bad))));
        }
    }

    @Test
    public void jsonMessageCodecRoundTripsValues() throws Exception {
        JsonMessageCodec codec = JsonMessageCodec.INSTANCE;
        assertEquals("\"a\\\"b\"", Utf8Codec.decode(sent(codec.encode("a\"b"))));
        assertEquals("a\"b", codec.decode(sent(codec.encode("a\"b"))));
        assertEquals(12, codec.decode(sent(codec.encode(12))));
        JSONObject map = (JSONObject) codec.decode(sent(codec.encode(Collections.singletonMap("k", Arrays.asList("v", 1.5)))));
        assertEquals("{\"k\":[\"v\",1.5]}", map.toString());
        assertNull(codec.encode(null));
        assertNull(codec.decode(null));
        assertThrows(IllegalArgumentException.class, () -> codec.decode(sent(Utf8Codec.encode("1 2"))));
        assertThrows(IllegalArgumentException.class, () -> codec.decode(sent(Utf8Codec.encode("{"))));
    }

    @Test
    public void extendedCodecCarriesUrlLauncherOptionsUnderTheirTags() {
        ExtendedMessageCodec codec = new ExtendedMessageCodec();
        WebViewOptions webView = new WebViewOptions(true, false, Collections.singletonMap("Accept", "text/html"));
        BrowserOptions browser = new BrowserOptions(true);
        List<Object> message = Arrays.asList(webView, browser, "plain", null);
        byte[] encoded = bytes(sent(codec.encode(message)));
        assertEquals((byte) 129, encoded[2]); // after the list's type and size
        assertEquals(message, codec.decode(sent(codec.encode(message))));
        assertEquals(Collections.singletonList(new BrowserOptions(false)),
                codec.decode(sent(codec.encode(Collections.singletonList(new BrowserOptions(false))))));
        // The plain standard codec knows neither tag.
        assertThrows(IllegalArgumentException.class, () -> new uh().decode(ByteBuffer.wrap(encoded)));
    }
}
