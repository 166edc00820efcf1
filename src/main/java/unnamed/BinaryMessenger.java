package unnamed;

import java.nio.ByteBuffer;

/**
 * Carries binary messages between the platform side and the Dart side, one handler per channel
 * name.
 */
public interface BinaryMessenger {
    /**
     * Sends the bytes [0, position) of message to the Dart side. A non-null callback receives the
     * reply once; a null message is an empty one.
     */
    void send(String channel, ByteBuffer message, BinaryReply callback);

    /**
     * Registers the handler of a channel's incoming messages, replacing any earlier one. Null
     * unregisters, and messages then get an empty reply.
     */
    void setMessageHandler(String channel, ErrorCodec handler);
}
