/*
 * Connects codec, channel and reply objects to a fake Dart side to check what reaches Dart and how
 * often. Dart registers itself with a FlutterJNI through an EngineHandle. It records each message
 * sent to it and each reply by id, and fails if an id is answered twice. Its send method plays an
 * incoming platform message. Tests attach handlers or senders to the engine's executor and inspect
 * the recorded replies and messages.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.CodecTest.sent;

import android.content.res.Configuration;
import android.os.LocaleList;
import io.flutter.embedding.engine.FlutterJNI;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Replies to the Dart side, and the embedding's channels to it. */
@RunWith(RobolectricTestRunner.class)
public class PlatformChannelTest {
    /** The Dart side of an engine: the replies (each once) and messages it gets. */
    static final class Dart implements FlutterJNI.DartSide {
        /**
         * Reply buffers keyed by reply id, at most one per id.
         */
        final Map<Integer, ByteBuffer> replies = new HashMap<>();
        final List<String> channels = new ArrayList<>();
        final List<ByteBuffer> messages = new ArrayList<>();
        final EngineHandle engine = new EngineHandle(new FlutterJNI());

        {
            // The instance initializer registers this object with the JNI as soon as it is built,
            // so replies and messages land here.
            this.engine.flutterJni.setDartSide(this);
        }

        @Override
        public void onMessage(String channel, ByteBuffer message, int responseId) {
            this.channels.add(channel);
            this.messages.add(message);
        }

        @Override
        public void onReply(int replyId, ByteBuffer reply) {
            assertFalse("a second reply", this.replies.containsKey(replyId));
            this.replies.put(replyId, reply);
        }

        void send(String channel, ByteBuffer message, int replyId) {
            // The message is flipped so the handler reads it from its start.
            this.engine.flutterJni.handlePlatformMessage(channel, sent(message), replyId);
        }
    }

    @Test
    public void eachMessageIsAnsweredOnce() {
        Dart dart = new Dart();
        PlatformMessageResponse reply = new PlatformMessageResponse(dart.engine.flutterJni, 5);
        reply.reply(Utf8Codec.encode("hi"));
        // The same response object cannot reply twice, even with null.
        assertThrows(IllegalStateException.class, () -> reply.reply(null));
        assertEquals("hi", Utf8Codec.decode(dart.replies.get(5)));

        DefaultHandler codec = DefaultHandler.INSTANCE;
        MethodChannel channel = new MethodChannel(dart.engine.executor, "test/channel", codec);
        // For echo the handler replies and then still throws. The single-reply check in onReply
        // shows that the late failure sends nothing further.
        channel.setMethodCallHandler((call, result) -> {
            if ("echo".equals(call.method)) {
                result.success(call.arguments);
            }
            throw new IllegalStateException("failed " + call.method);
        });
        dart.send("test/channel", codec.encodeMethodCall(new ChannelHolder("echo", 4)), 1);
        // The echo argument comes back as the success result.
        assertEquals(4, codec.decodeEnvelope(dart.replies.get(1)));
        // Failing before its reply: the uncaught-exception envelope.
        dart.send("test/channel", codec.encodeMethodCall(new ChannelHolder("other", null)), 2);
        ByteBuffer error = dart.replies.get(2);
        // The envelope's first byte is 1, an error; the code and message follow as standard-codec
        // values.
        assertEquals(1, error.get());
        // The code is error, and the message is the exception's text.
        assertEquals(List.of("error", "failed other"), List.of(codec.messageCodec.readValue(error), codec.messageCodec.readValue(error)));
    }

    @Test
    public void theDeferredComponentHandlerTakesCallsOnItsChannel() {
        Dart dart = new Dart();
        // Constructing the handler attaches it to the deferred-component channel; the object
        // itself is not kept.
        new ProfileInstallerCodec(dart.engine.executor);
        // With no deferred-component manager it completes no call.
        dart.send("flutter/deferredcomponent", DefaultHandler.INSTANCE.encodeMethodCall(new ChannelHolder("getDeferredComponentInstallState", null)), 1);
        assertFalse(dart.replies.containsKey(1));
        // It decodes with the standard codec: JSON is a corrupt call.
        dart.send("flutter/deferredcomponent", Utf8Codec.encode("{}"), 2);
        // The reply to JSON input starts with 1, the same error marker seen above.
        assertEquals(1, dart.replies.get(2).get());
    }

    @Test
    public void theLocaleListAndSystemMessagesReachDart() {
        Dart dart = new Dart();
        LocaleSync sync = new LocaleSync(RuntimeEnvironment.getApplication(), new LocaleChannel(dart.engine.executor));
        Configuration config = new Configuration();
        // Locale text is parsed with either underscore or hyphen separators.
        config.setLocales(new LocaleList(LocaleSync.parseLocale("zh_Hant_TW"), LocaleSync.parseLocale("pt-BR"), Locale.FRENCH));
        sync.sendLocaleList(config);
        ChannelHolder call = ProfileInstallerCodec.CODE_0.decodeMethodCall(dart.messages.get(0));
        assertEquals("setLocale", call.method);
        // Each locale becomes four strings (language, country, script and variant), empty where
        // absent. zh_Hant_TW gives zh, TW, Hant and an empty variant, and three locales give
        // twelve strings.
        assertEquals("[\"zh\",\"TW\",\"Hant\",\"\",\"pt\",\"BR\",\"\",\"\",\"fr\",\"\",\"\",\"\"]", call.arguments.toString());
        // The system and key-event channels send JSON messages.
        for (SystemChannel holder : new SystemChannel[]{new SystemChannel(dart.engine.executor), new SystemChannel((BinaryMessenger) dart.engine.executor)}) {
            BasicMessageChannel channel = holder.channel;
            // Each channel's own codec encodes the message, so the text reaching Dart shows that
            // codec writes JSON.
            ByteBuffer message = ((BufferCodec) channel.codec).encode(Collections.singletonMap("type", "memoryPressure"));
            ((BinaryMessenger) channel.messenger).send((String) channel.name, message, null);
        }
        assertEquals(List.of("flutter/localization", "flutter/system", "flutter/keyevent"), dart.channels);
        // Index 2 is the message sent on the second channel, after the locale call and the first
        // channel's message.
        assertEquals("{\"type\":\"memoryPressure\"}", Utf8Codec.decode(dart.messages.get(2)));
    }
}
