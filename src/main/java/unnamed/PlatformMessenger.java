package unnamed;

import android.util.Log;

import io.flutter.embedding.engine.FlutterJNI;

import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The messenger attached to the JNI bridge. An incoming message goes to its channel's handler with
 * a PlatformMessageResponse for its reply id; a channel without a handler, or a handler that
 * throws before replying, gets an empty reply. Outgoing messages that await a reply get response
 * ids from 1 up.
 */
public final class PlatformMessenger implements BinaryMessenger, FlutterJNI.PlatformMessageHandler {
    public final FlutterJNI flutterJni;
    public final ConcurrentHashMap<String, ErrorCodec> handlers = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<Integer, BinaryReply> pendingReplies = new ConcurrentHashMap<>();
    public final AtomicInteger nextResponseId = new AtomicInteger(1);

    public PlatformMessenger(FlutterJNI flutterJni) {
        this.flutterJni = flutterJni;
    }

    @Override
    public void send(String channel, ByteBuffer message, BinaryReply callback) {
        int responseId = 0;
        if (callback != null) {
            responseId = this.nextResponseId.getAndIncrement();
            this.pendingReplies.put(responseId, callback);
        }
        this.flutterJni.dispatchPlatformMessage(channel, message, message == null ? 0 : message.position(), responseId);
    }

    @Override
    public void setMessageHandler(String channel, ErrorCodec handler) {
        if (handler == null) {
            this.handlers.remove(channel);
        } else {
            this.handlers.put(channel, handler);
        }
    }

    @Override
    public void handleMessageFromDart(String channel, ByteBuffer message, int replyId) {
        PlatformMessageResponse reply = new PlatformMessageResponse(this.flutterJni, replyId);
        ErrorCodec handler = this.handlers.get(channel);
        if (handler == null) {
            reply.reply(null);
            return;
        }
        try {
            handler.verifyReply(message, reply);
        } catch (RuntimeException e) {
            Log.e("PlatformMessenger", "Uncaught exception in the handler of " + channel, e);
            if (!reply.replied.get()) {
                reply.reply(null);
            }
        }
    }

    @Override
    public void handlePlatformMessageResponse(int responseId, ByteBuffer reply) {
        BinaryReply callback = this.pendingReplies.remove(responseId);
        if (callback != null) {
            callback.reply(reply);
        }
    }
}
