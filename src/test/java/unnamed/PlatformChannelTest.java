package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static unnamed.CodecTest.sent;

import android.content.res.Configuration;
import android.os.LocaleList;
import io.flutter.embedding.engine.FlutterJNI;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Platform messages: replies through the engine, the deferred-component, localization, system and key-event channels. */
@RunWith(RobolectricTestRunner.class)
public class PlatformChannelTest {
    /** The Dart side of an engine: what reaches it, in order. */
    static final class Dart implements FlutterJNI.DartSide {
        final Map<Integer, ByteBuffer> replies = new LinkedHashMap<>();
        final List<String> channels = new ArrayList<>();
        final List<ByteBuffer> messages = new ArrayList<>();
        final EngineHandle engine = new EngineHandle(new FlutterJNI());

        Dart() {
            this.engine.flutterJni.setDartSide(this);
        }

        @Override
        public void onMessage(String channel, ByteBuffer message, int responseId) {
            this.channels.add(channel);
            this.messages.add(message);
        }

        @Override
        public void onReply(int replyId, ByteBuffer reply) {
            assertFalse("a second reply to " + replyId, this.replies.containsKey(replyId));
            this.replies.put(replyId, reply);
        }

        void send(String channel, ByteBuffer message, int replyId) {
            this.engine.flutterJni.handlePlatformMessage(channel, sent(message), replyId);
        }
    }

    @Test
    public void aReplyReachesTheEngineOnce() {
        Dart dart = new Dart();
        PlatformMessageResponse reply = new PlatformMessageResponse(dart.engine.flutterJni, 5);
        reply.a(Utf8Codec.encode("hi"));
        assertThrows(IllegalStateException.class, () -> reply.a(null));
        assertEquals("hi", Utf8Codec.decode(dart.replies.get(5)));
        new PlatformMessageResponse(dart.engine.flutterJni, 6).a(null);
        assertTrue(dart.replies.containsKey(6));
        assertNull(dart.replies.get(6));
        assertEquals(2, dart.replies.size());
    }

    @Test
    public void aMethodChannelAnswersEachCallOnce() {
        Dart dart = new Dart();
        DefaultHandler codec = DefaultHandler.INSTANCE;
        MethodChannel channel = new MethodChannel(dart.engine.executor, "test/channel", codec);
        channel.setMethodCallHandler((call, result) -> {
            if ("echo".equals(call.method)) {
                result.success(call.arguments);
            }
            throw new IllegalStateException("failed " + call.method);
        });
        dart.send("test/channel", codec.encodeMethodCall(new ChannelHolder("echo", 4)), 1);
        assertEquals(4, codec.decodeEnvelope(dart.replies.get(1)));
        // A handler failing before its reply: the uncaught-exception envelope.
        dart.send("test/channel", codec.encodeMethodCall(new ChannelHolder("other", null)), 2);
        ByteBuffer error = dart.replies.get(2);
        assertEquals(1, error.get());
        assertEquals("error", codec.messageCodec.e(error));
        assertEquals("failed other", codec.messageCodec.e(error));
        channel.setMethodCallHandler(null);
        dart.send("test/channel", codec.encodeMethodCall(new ChannelHolder("echo", 4)), 3);
        assertNull(dart.replies.get(3));
        assertEquals(3, dart.replies.size());
    }

    @Test
    public void theDeferredComponentHandlerTakesCallsOnItsChannel() {
        Dart dart = new Dart();
        ByteBuffer call = DefaultHandler.INSTANCE.encodeMethodCall(new ChannelHolder("getDeferredComponentInstallState", null));
        dart.send("flutter/deferredcomponent", call.duplicate(), 1);
        assertNull(dart.replies.get(1)); // no handler yet: the empty reply
        new ProfileInstallerCodec(dart.engine.executor);
        // With no deferred-component manager the handler completes no call.
        dart.send("flutter/deferredcomponent", call, 2);
        assertFalse(dart.replies.containsKey(2));
        // The channel decodes with the standard codec: JSON is a corrupt call.
        dart.send("flutter/deferredcomponent", Utf8Codec.encode("{}"), 3);
        assertEquals(1, dart.replies.get(3).get());
    }

    @Test
    public void theLocaleListReachesDartAsSetLocale() throws Exception {
        Dart dart = new Dart();
        LocaleChannel channel = new LocaleChannel(dart.engine.executor);
        LocaleSync sync = new LocaleSync(RuntimeEnvironment.getApplication(), channel);
        Locale zh = LocaleSync.parseLocale("zh_Hant_TW");
        assertEquals("zh-Hant-TW", zh.toLanguageTag());
        assertEquals("de-CH", LocaleSync.parseLocale("de-CH-1996").toLanguageTag());
        assertEquals("sr-Latn", LocaleSync.parseLocale("sr_Latn").toLanguageTag());
        Configuration config = new Configuration();
        config.setLocales(new LocaleList(zh, LocaleSync.parseLocale("pt-BR"), Locale.FRENCH));
        sync.sendLocaleList(config);
        assertEquals(Collections.singletonList("flutter/localization"), dart.channels);
        ChannelHolder call = ProfileInstallerCodec.CODE_0.decodeMethodCall(dart.messages.get(0));
        assertEquals("setLocale", call.method);
        assertEquals("[\"zh\",\"TW\",\"Hant\",\"\",\"pt\",\"BR\",\"\",\"\",\"fr\",\"\",\"\",\"\"]", call.arguments.toString());

        // The Dart side asks for a string resource the app does not have, then an unknown method.
        ProfileInstallerCodec json = ProfileInstallerCodec.CODE_0;
        dart.send("flutter/localization", json.encodeMethodCall(new ChannelHolder("Localization.getStringResource",
                new JSONObject().put("key", "no_such_string").put("locale", "pl-PL"))), 1);
        assertNull(json.decodeEnvelope(dart.replies.get(1)));
        dart.send("flutter/localization", json.encodeMethodCall(new ChannelHolder("other", null)), 2);
        assertNull(dart.replies.get(2));
    }

    @Test
    public void theSystemAndKeyEventChannelsSendJson() {
        Dart dart = new Dart();
        for (dc holder : new dc[]{new dc(dart.engine.executor), new dc((BinaryMessenger) dart.engine.executor)}) {
            o0 channel = holder.channel;
            Object message = Collections.singletonMap("type", "memoryPressure");
            ((BinaryMessenger) channel.messenger).send((String) channel.name, ((BufferCodec) channel.codec).encode(message), null);
        }
        assertEquals(List.of("flutter/system", "flutter/keyevent"), dart.channels);
        assertEquals("{\"type\":\"memoryPressure\"}", Utf8Codec.decode(dart.messages.get(1)));
    }
}
