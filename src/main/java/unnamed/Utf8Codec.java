package unnamed;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Strings as UTF-8 bytes. null stays null both ways.
 */
public final class Utf8Codec {
    public static final Utf8Codec INSTANCE = new Utf8Codec();

    /**
     * Returns a direct buffer holding the bytes, with its position left at the end.
     */
    public static ByteBuffer encode(String text) {
        if (text == null) {
            return null;
        }
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ByteBuffer buffer = ByteBuffer.allocateDirect(bytes.length);
        buffer.put(bytes);
        return buffer;
    }

    /**
     * Reads the bytes from the buffer's position to its limit.
     */
    public static String decode(ByteBuffer buffer) {
        if (buffer == null) {
            return null;
        }
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
