/*
 * Round-trips values through the channel codecs and checks that malformed input is rejected. Each
 * test encodes with a codec and passes the buffer through sent(), so the decoder reads from the
 * start up to where encoding stopped. It then decodes the buffer and compares the result with the
 * original. The standard and JSON method codecs cover method calls, success envelopes and error
 * envelopes with code, message and details. The JSON message codec and the extended codec cover
 * plain messages. Malformed buffers must raise IllegalArgumentException, and error envelopes must
 * surface as PlatformException.
 */
package unnamed;

import static org.junit.Assert.*;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The channel codecs: each encoding decodes back to what was sent. */
@RunWith(RobolectricTestRunner.class)
public class CodecTest {
    /** An encoded buffer as the other side gets it: from 0 to the encoder's position. */
    static ByteBuffer sent(ByteBuffer encoded) {
        // flip sets the limit to the encoder's position and the position to zero; without it a
        // decoder would start reading after the encoded bytes.
        return encoded.flip();
    }

    @Test
    public void standardMethodCodecRoundTrips() {
        // The double is padded to 8 bytes; sizes take 1, 2 and 4 bytes.
        List<Object> args = Arrays.asList(null, true, false, -7, 1L << 40, "zażółć", 2.5,
                Collections.singletonMap(3, new byte[]{1, 2}), "x".repeat(300), new byte[70_000]);
        DefaultHandler codec = DefaultHandler.INSTANCE;
        ChannelHolder call = codec.decodeMethodCall(sent(codec.encodeMethodCall(new ChannelHolder("m", args))));
        assertEquals("m", call.method);
        // BaseTask.equal is used instead of List.equals because the list holds byte arrays.
        // List.equals compares those by identity, so a decoded copy would never match.
        assertTrue(BaseTask.equal(args, call.arguments));
        // A success envelope carries the same list back as its result.
        assertTrue(BaseTask.equal(args, codec.decodeEnvelope(sent(codec.encodeSuccessEnvelope(args)))));
        PlatformException error = assertThrows(PlatformException.class,
                () -> codec.decodeEnvelope(sent(codec.encodeErrorWithDetails(Arrays.asList(1, "x"), "CODE", "failed"))));
        // The exception keeps the code, message and details given to encodeErrorWithDetails, and
        // the details list decodes like any other value.
        assertEquals(Arrays.asList("CODE", "failed", Arrays.asList(1, "x")), Arrays.asList(error.code, error.getMessage(), error.details));
        // Trailing bytes, an unknown type, a non-string method.
        assertThrows(IllegalArgumentException.class, () -> codec.decodeEnvelope(ByteBuffer.wrap(new byte[]{0, 0, 0})));
        assertThrows(IllegalArgumentException.class, () -> new StandardMessageCodec().decode(ByteBuffer.wrap(new byte[]{99})));
        assertThrows(IllegalArgumentException.class, () -> codec.decodeMethodCall(ByteBuffer.wrap(new byte[]{0, 0})));
    }

    @Test
    public void jsonMethodCodecRoundTrips() {
        ProfileInstallerCodec codec = ProfileInstallerCodec.CODE_0;
        Map<String, Object> args = Collections.singletonMap("list", Arrays.asList("ä\"", null, true));
        ChannelHolder call = codec.decodeMethodCall(sent(codec.encodeMethodCall(new ChannelHolder("doIt", args))));
        // Arguments decode to a JSON object whose toString prints compact JSON, with the quote
        // inside the first string escaped again and the non-ASCII letter kept as it is.
        assertEquals("doIt {\"list\":[\"ä\\\"\",null,true]}", call.method + " " + call.arguments);
        assertEquals("ok", codec.decodeEnvelope(sent(codec.encodeSuccessEnvelope("ok"))));
        PlatformException error = assertThrows(PlatformException.class,
                () -> codec.decodeEnvelope(sent(codec.encodeErrorWithDetails(Collections.singletonMap("at", 2), "E1", null))));
        // A null message stays null, and the details map decodes to an object printed with the key
        // at mapped to 2.
        assertEquals("E1 null {\"at\":2}", error.code + " " + error.getMessage() + " " + error.details);
        // The uncaught-exception reply carries a fourth slot, the stack trace.
        assertEquals("[\"error\",\"boom\",null,\"trace\"]", Utf8Codec.decode(sent(codec.encodeErrorEnvelope("boom", "trace"))));
        for (String bad : new String[]{"[1,2]", "[1] []", "[1,\"m\",null]"}) {
            // The bad text doubles as the assertion message, so a failure names the input that was
            // wrongly accepted.
            assertThrows(bad, IllegalArgumentException.class, () -> codec.decodeEnvelope(sent(Utf8Codec.encode(bad))));
        }
        // Method-call input that is not an object with a string method, or is cut off mid-value,
        // must also fail.
        for (String bad : new String[]{"{\"method\":1}", "[\"m\"]", "{\"method\":"}) {
            assertThrows(bad, IllegalArgumentException.class, () -> codec.decodeMethodCall(sent(Utf8Codec.encode(bad))));
        }
    }

    @Test
    public void jsonMessageCodecRoundTrips() {
        JsonMessageCodec codec = JsonMessageCodec.INSTANCE;
        // Encoding a string writes it as a JSON string literal, quotes and escape included, as the
        // raw UTF-8 shows.
        assertEquals("\"a\\\"b\"", Utf8Codec.decode(sent(codec.encode("a\"b"))));
        assertEquals("a\"b", codec.decode(sent(codec.encode("a\"b"))));
        // A map decodes to an object whose toString reproduces the encoded text; 1.5 stays a
        // decimal.
        assertEquals("{\"k\":[\"v\",1.5]}", codec.decode(sent(codec.encode(Collections.singletonMap("k", Arrays.asList("v", 1.5))))).toString());
        // sent() is skipped for the null message, and decoding whatever encode returns for it must
        // give null.
        assertNull(codec.decode(codec.encode(null)));
        // Two top-level values, and an unfinished object, are both rejected.
        assertThrows(IllegalArgumentException.class, () -> codec.decode(sent(Utf8Codec.encode("1 2"))));
        assertThrows(IllegalArgumentException.class, () -> codec.decode(sent(Utf8Codec.encode("{"))));
    }

    @Test
    public void extendedCodecCarriesUrlLauncherOptionsUnderTags129And130() {
        ExtendedMessageCodec codec = new ExtendedMessageCodec();
        List<Object> message = Arrays.asList(new WebViewOptions(true, false, Collections.singletonMap("Accept", "text/html")),
                new BrowserOptions(true), new BrowserOptions(false), "plain");
        // The list of four values is encoded once; its first element, a WebViewOptions, is the
        // first tagged custom value.
        ByteBuffer encoded = sent(codec.encode(message));
        assertEquals((byte) 129, encoded.get(2)); // after the list's type and size
        // The decoded list equals the original, so both option classes compare by value and each
        // BrowserOptions keeps its flag.
        assertEquals(message, codec.decode(encoded));
    }
}
