/*
 * Defines a two-way conversion between ByteBuffer contents and objects.
 */
package unnamed;

import java.nio.ByteBuffer;

public interface BufferCodec {
    Object decode(ByteBuffer buffer);

    ByteBuffer encode(Object value);
}
