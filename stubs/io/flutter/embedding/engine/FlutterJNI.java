/*
 * Stand-in for io.flutter.embedding.engine.FlutterJNI, the Flutter engine's JNI bridge (outside
 * code: the native engine and the Dart side are not part of this project). It stands where the
 * Dart side's messages enter and the platform side's replies leave. The host plays the Dart side:
 * it delivers a message with handlePlatformMessage and watches replies and outgoing messages
 * through setDartSide. Buffers handed to the Dart side are copies, ready to read from position 0.
 */
package io.flutter.embedding.engine;

import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import unnamed.DisplayListener;

public class FlutterJNI {
    /** The platform side: what the Dart side sends arrives here. */
    public interface PlatformMessageHandler {
        void handleMessageFromDart(String channel, ByteBuffer message, int replyId);

        void handlePlatformMessageResponse(int responseId, ByteBuffer reply);
    }

    /** The Dart side, played by the host. A null buffer is an empty message or reply. */
    public interface DartSide {
        /** A message sent by the platform side; responseId 0 means no reply is awaited. */
        void onMessage(String channel, ByteBuffer message, int responseId);

        /** The reply to the message the Dart side sent with replyId. */
        void onReply(int replyId, ByteBuffer reply);
    }

    private volatile PlatformMessageHandler platformMessageHandler;
    private volatile DartSide dartSide;

    public void setPlatformMessageHandler(PlatformMessageHandler handler) {
        this.platformMessageHandler = handler;
    }

    public void setDartSide(DartSide dartSide) {
        this.dartSide = dartSide;
    }

    /**
     * Delivers a message from the Dart side. With no platform side attached (the engine is
     * detached) the message is answered with an empty reply.
     */
    public void handlePlatformMessage(String channel, ByteBuffer message, int replyId) {
        PlatformMessageHandler handler = this.platformMessageHandler;
        if (handler == null) {
            invokePlatformMessageEmptyResponseCallback(replyId);
            return;
        }
        handler.handleMessageFromDart(channel, message, replyId);
    }

    /** Delivers the Dart side's reply to a message the platform side sent with responseId. */
    public void handlePlatformMessageResponse(int responseId, ByteBuffer reply) {
        PlatformMessageHandler handler = this.platformMessageHandler;
        if (handler != null) {
            handler.handlePlatformMessageResponse(responseId, reply);
        }
    }

    /** Sends a message to the Dart side; its bytes are [0, position) of message. */
    public void dispatchPlatformMessage(String channel, ByteBuffer message, int position, int responseId) {
        DartSide side = this.dartSide;
        if (side == null) {
            Log.w("FlutterJNI", "No Dart side attached; dropped a message on " + channel);
            return;
        }
        side.onMessage(channel, copy(message, position), responseId);
    }

    public void invokePlatformMessageResponseCallback(int replyId, ByteBuffer reply, int position) {
        DartSide side = this.dartSide;
        if (side == null) {
            Log.w("FlutterJNI", "No Dart side attached; dropped reply " + replyId);
            return;
        }
        side.onReply(replyId, copy(reply, position));
    }

    public void invokePlatformMessageEmptyResponseCallback(int replyId) {
        DartSide side = this.dartSide;
        if (side == null) {
            Log.w("FlutterJNI", "No Dart side attached; dropped reply " + replyId);
            return;
        }
        side.onReply(replyId, null);
    }

    /** The stand-in engine paints no frames, so no display listener is ever registered here. */
    public void removeIsDisplayingFlutterUiListener(DisplayListener listener) {
    }

    /** The stand-in engine renders no text, so there is no font manager to warm up. */
    public void prefetchDefaultFontManager() {
    }

    public static void a(String message) {
        Log.i("FlutterJNI", message);
    }

    private static ByteBuffer copy(ByteBuffer buffer, int length) {
        if (buffer == null) {
            return null;
        }
        ByteBuffer source = buffer.duplicate();
        source.position(0);
        source.limit(length);
        ByteBuffer copy = ByteBuffer.allocateDirect(length).order(ByteOrder.nativeOrder());
        copy.put(source);
        copy.flip();
        return copy;
    }
}
