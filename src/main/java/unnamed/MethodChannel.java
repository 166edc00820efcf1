package unnamed;

import android.util.Log;

import java.nio.ByteBuffer;

/**
 * A named channel of method calls on a messenger. Incoming calls are decoded with the codec and
 * handed to the handler with a result that encodes its reply; notImplemented is an empty reply. A
 * handler that throws before replying answers with the codec's uncaught-exception envelope.
 */
public final class MethodChannel implements ErrorCodec {
    public final BinaryMessenger messenger;
    public final String name;
    public final MethodCodec codec;
    public volatile CallHandler handler;

    public MethodChannel(BinaryMessenger messenger, String name, MethodCodec codec) {
        this.messenger = messenger;
        this.name = name;
        this.codec = codec;
    }

    /**
     * Null detaches the channel from the messenger.
     */
    public void setMethodCallHandler(CallHandler handler) {
        this.handler = handler;
        this.messenger.setMessageHandler(this.name, handler == null ? null : this);
    }

    /**
     * Sends a call to the Dart side. A non-null callback receives the decoded reply: an empty
     * reply is notImplemented, an error envelope is error(details, code, message).
     */
    public void invokeMethod(String method, Object arguments, MethodResult callback) {
        ByteBuffer message = this.codec.encodeMethodCall(new ChannelHolder(method, arguments));
        if (callback == null) {
            this.messenger.send(this.name, message, null);
            return;
        }
        this.messenger.send(this.name, message, reply -> {
            if (reply == null) {
                callback.notImplemented();
                return;
            }
            Object result;
            try {
                result = this.codec.decodeEnvelope(reply);
            } catch (PlatformException e) {
                callback.error(e.details, e.code, e.getMessage());
                return;
            }
            callback.success(result);
        });
    }

    @Override
    public void verifyReply(ByteBuffer message, PlatformMessageResponse reply) {
        CallHandler handler = this.handler;
        if (handler == null) {
            reply.reply(null);
            return;
        }
        MethodCodec codec = this.codec;
        try {
            handler.onStateChanged(codec.decodeMethodCall(message), new MethodResult() {
                @Override
                public void success(Object result) {
                    reply.reply(codec.encodeSuccessEnvelope(result));
                }

                @Override
                public void error(Object details, String code, String errorMessage) {
                    reply.reply(codec.encodeErrorWithDetails(details, code, errorMessage));
                }

                @Override
                public void notImplemented() {
                    reply.reply(null);
                }
            });
        } catch (RuntimeException e) {
            Log.e("MethodChannel#" + this.name, "Failed to handle method call", e);
            if (!reply.replied.get()) {
                reply.reply(codec.encodeErrorEnvelope(e.getMessage(), Log.getStackTraceString(e)));
            }
        }
    }
}
