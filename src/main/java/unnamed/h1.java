package unnamed;

import java.nio.ByteBuffer;

/**
 * A one-shot binary reply; null is an empty reply.
 */
public interface h1 {
    void a(ByteBuffer reply);
}
