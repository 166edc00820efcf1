package unnamed;

import io.flutter.embedding.engine.FlutterJNI;

import java.nio.ByteBuffer;

/**
 * The Dart executor of an engine. Its messenger is attached to the JNI bridge at construction, so
 * messages from the Dart side reach the handlers registered on it. It is itself a messenger that
 * forwards to that one.
 */
public final class DartExecutor implements BinaryMessenger {
    public final FlutterJNI flutterJni;
    public final BinaryMessenger messenger;

    public DartExecutor(FlutterJNI flutterJni) {
        this.flutterJni = flutterJni;
        PlatformMessenger platformMessenger = new PlatformMessenger(flutterJni);
        this.messenger = platformMessenger;
        flutterJni.setPlatformMessageHandler(platformMessenger);
    }

    @Override
    public void send(String channel, ByteBuffer message, BinaryReply callback) {
        this.messenger.send(channel, message, callback);
    }

    @Override
    public void setMessageHandler(String channel, ErrorCodec handler) {
        this.messenger.setMessageHandler(channel, handler);
    }
}
