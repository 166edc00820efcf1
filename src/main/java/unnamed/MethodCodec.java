package unnamed;

import java.nio.ByteBuffer;

/**
 * Encodes method calls and their reply envelopes. Encoded buffers are left with their position at
 * the end of the data; buffers to decode are read from their position to their limit.
 */
public interface MethodCodec {
    ByteBuffer encodeMethodCall(ChannelHolder call);

    ChannelHolder decodeMethodCall(ByteBuffer message);

    /**
     * Returns a success reply's result; an error reply is thrown as PlatformException.
     */
    Object decodeEnvelope(ByteBuffer envelope);

    ByteBuffer encodeSuccessEnvelope(Object result);

    /**
     * The uncaught-exception reply: code "error", the first argument as message, no details, then
     * the second argument (a stack trace).
     */
    ByteBuffer encodeErrorEnvelope(String message, String stackTrace);

    ByteBuffer encodeErrorWithDetails(Object details, String code, String message);
}
