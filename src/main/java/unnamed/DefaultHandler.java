/*
 * Method calls and replies are encoded by writing values with the standard message codec into a
 * growable stream, then copying the written bytes into a direct buffer. Decoding reads the values
 * back in the order they were written. Decoders switch the incoming buffer to native byte order
 * before reading, and they reject input whose types are wrong or that has bytes left over.
 */
package unnamed;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The standard binary method codec over the standard message codec. A call is the method name
 * followed by the arguments. A success envelope is 0 and the result; an error envelope is 1, the
 * code, the message and the details (the uncaught-exception one adds a stack trace).
 */
public final class DefaultHandler implements MethodCodec {
    /**
     * A shared instance over its own standard message codec.
     */
    public static final DefaultHandler INSTANCE = new DefaultHandler(new StandardMessageCodec());
    public final StandardMessageCodec messageCodec;

    public DefaultHandler(StandardMessageCodec messageCodec) {
        this.messageCodec = messageCodec;
    }

    @Override
    public ByteBuffer encodeMethodCall(ChannelHolder call) {
        ExposedByteArrayOutputStream stream = new ExposedByteArrayOutputStream();
        this.messageCodec.writeValue(stream, call.method);
        this.messageCodec.writeValue(stream, call.arguments);
        return toBuffer(stream);
    }

    @Override
    public ChannelHolder decodeMethodCall(ByteBuffer message) {
        // The byte order is set before any read, because readValue consumes the buffer from its
        // current position.
        message.order(ByteOrder.nativeOrder());
        Object method = this.messageCodec.readValue(message);
        Object arguments = this.messageCodec.readValue(message);
        // A call is accepted only when the method name is a String and the two values used every
        // byte, so a single trailing byte makes the call corrupted.
        if (method instanceof String && !message.hasRemaining()) {
            return new ChannelHolder((String) method, arguments);
        }
        throw new IllegalArgumentException("Method call corrupted");
    }

    @Override
    public Object decodeEnvelope(ByteBuffer envelope) {
        envelope.order(ByteOrder.nativeOrder());
        // The first byte picks the envelope kind. Any flag other than 0 or 1, or any bytes left
        // after the values, falls through to the corrupted error.
        byte flag = envelope.get();
        if (flag == 0) {
            Object result = this.messageCodec.readValue(envelope);
            if (!envelope.hasRemaining()) {
                return result;
            }
        } else if (flag == 1) {
            Object code = this.messageCodec.readValue(envelope);
            Object message = this.messageCodec.readValue(envelope);
            Object details = this.messageCodec.readValue(envelope);
            // A valid error envelope is thrown as a PlatformException rather than returned; its
            // message may be null, but its code must be a String.
            if (code instanceof String && (message == null || message instanceof String) && !envelope.hasRemaining()) {
                throw new PlatformException(details, (String) code, (String) message);
            }
        }
        throw new IllegalArgumentException("Envelope corrupted");
    }

    @Override
    public ByteBuffer encodeSuccessEnvelope(Object result) {
        ExposedByteArrayOutputStream stream = new ExposedByteArrayOutputStream();
        stream.write(0);
        this.messageCodec.writeValue(stream, result);
        return toBuffer(stream);
    }

    @Override
    public ByteBuffer encodeErrorEnvelope(String message, String stackTrace) {
        ExposedByteArrayOutputStream stream = new ExposedByteArrayOutputStream();
        stream.write(1);
        this.messageCodec.writeValue(stream, "error");
        this.messageCodec.writeValue(stream, message);
        // The details are written as null, and the stack trace follows as a fourth value.
        this.messageCodec.writeValue(stream, null);
        this.messageCodec.writeValue(stream, stackTrace);
        return toBuffer(stream);
    }

    @Override
    public ByteBuffer encodeErrorWithDetails(Object details, String code, String message) {
        ExposedByteArrayOutputStream stream = new ExposedByteArrayOutputStream();
        stream.write(1);
        this.messageCodec.writeValue(stream, code);
        this.messageCodec.writeValue(stream, message);
        this.messageCodec.writeValue(stream, details);
        return toBuffer(stream);
    }

    // A direct buffer with its position left at the end of the data.
    private static ByteBuffer toBuffer(ExposedByteArrayOutputStream stream) {
        // The buffer is sized by stream.size(), the count of bytes written, because the stream's
        // backing array can be larger than that.
        ByteBuffer buffer = ByteBuffer.allocateDirect(stream.size());
        buffer.put(stream.buffer(), 0, stream.size());
        return buffer;
    }
}
