package unnamed;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The standard binary method codec over the standard message codec. A call is the method name
 * followed by the arguments. A success envelope is 0 and the result; an error envelope is 1, the
 * code, the message and the details (the uncaught-exception one adds a stack trace).
 */
public final class DefaultHandler implements MethodCodec {
    public static final DefaultHandler INSTANCE = new DefaultHandler(new uh());
    public final uh messageCodec;

    public DefaultHandler(uh messageCodec) {
        this.messageCodec = messageCodec;
    }

    @Override
    public ByteBuffer encodeMethodCall(ChannelHolder call) {
        th stream = new th();
        this.messageCodec.k(stream, call.method);
        this.messageCodec.k(stream, call.arguments);
        return toBuffer(stream);
    }

    @Override
    public ChannelHolder decodeMethodCall(ByteBuffer message) {
        message.order(ByteOrder.nativeOrder());
        Object method = this.messageCodec.e(message);
        Object arguments = this.messageCodec.e(message);
        if (method instanceof String && !message.hasRemaining()) {
            return new ChannelHolder((String) method, arguments);
        }
        throw new IllegalArgumentException("Method call corrupted");
    }

    @Override
    public Object decodeEnvelope(ByteBuffer envelope) {
        envelope.order(ByteOrder.nativeOrder());
        byte flag = envelope.get();
        if (flag == 0) {
            Object result = this.messageCodec.e(envelope);
            if (!envelope.hasRemaining()) {
                return result;
            }
        } else if (flag == 1) {
            Object code = this.messageCodec.e(envelope);
            Object message = this.messageCodec.e(envelope);
            Object details = this.messageCodec.e(envelope);
            if (code instanceof String && (message == null || message instanceof String) && !envelope.hasRemaining()) {
                throw new PlatformException(details, (String) code, (String) message);
            }
        }
        throw new IllegalArgumentException("Envelope corrupted");
    }

    @Override
    public ByteBuffer encodeSuccessEnvelope(Object result) {
        th stream = new th();
        stream.write(0);
        this.messageCodec.k(stream, result);
        return toBuffer(stream);
    }

    @Override
    public ByteBuffer encodeErrorEnvelope(String message, String stackTrace) {
        th stream = new th();
        stream.write(1);
        this.messageCodec.k(stream, "error");
        this.messageCodec.k(stream, message);
        this.messageCodec.k(stream, null);
        this.messageCodec.k(stream, stackTrace);
        return toBuffer(stream);
    }

    @Override
    public ByteBuffer encodeErrorWithDetails(Object details, String code, String message) {
        th stream = new th();
        stream.write(1);
        this.messageCodec.k(stream, code);
        this.messageCodec.k(stream, message);
        this.messageCodec.k(stream, details);
        return toBuffer(stream);
    }

    // A direct buffer with its position left at the end of the data.
    private static ByteBuffer toBuffer(th stream) {
        ByteBuffer buffer = ByteBuffer.allocateDirect(stream.size());
        buffer.put(stream.buffer(), 0, stream.size());
        return buffer;
    }
}
