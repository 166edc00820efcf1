package unnamed;

import java.nio.ByteBuffer;

/**
 * The handler of one channel's incoming binary messages, registered with
 * BinaryMessenger.setMessageHandler. verifyReply receives the message and the reply that must
 * answer it once.
 */
public interface ErrorCodec {
    void verifyReply(ByteBuffer message, PlatformMessageResponse reply);
}
