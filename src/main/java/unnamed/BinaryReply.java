package unnamed;

import java.nio.ByteBuffer;

/**
 * A one-shot binary reply; null is an empty reply.
 */
public interface BinaryReply {
    void reply(ByteBuffer reply);
}
