package unnamed;

import java.io.ByteArrayOutputStream;

/**
 * The growable byte stream the standard message codec writes into.
 */
public final class ExposedByteArrayOutputStream extends ByteArrayOutputStream {
    /**
     * The backing array; its first size() bytes are the written data.
     */
    public byte[] buffer() {
        return this.buf;
    }
}
