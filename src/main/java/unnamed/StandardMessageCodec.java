package unnamed;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The standard binary message codec. Each value is a type byte followed by its data, in the
 * platform's byte order: 0 null, 1 true, 2 false, 3 a 32-bit int, 4 a 64-bit long, 6 a double
 * (aligned to 8 bytes from the start of the message), 7 a UTF-8 string and 8 a byte array (each a
 * size, then the bytes), 12 a list and 13 a map (a size, then the elements, or the key and value
 * of each entry). A size below 254 is one byte; 254 is followed by a 16-bit size and 255 by a
 * 32-bit one. Subclasses add their own types through readValueOfType and writeValue.
 */
public class StandardMessageCodec implements BufferCodec {
    /**
     * Returns a direct buffer with its position left at the end of the data. null encodes to null.
     */
    @Override
    public ByteBuffer encode(Object value) {
        if (value == null) {
            return null;
        }
        ExposedByteArrayOutputStream stream = new ExposedByteArrayOutputStream();
        writeValue(stream, value);
        ByteBuffer buffer = ByteBuffer.allocateDirect(stream.size());
        buffer.put(stream.buffer(), 0, stream.size());
        return buffer;
    }

    /**
     * Reads one value from the buffer's position; bytes left after it are rejected.
     */
    @Override
    public Object decode(ByteBuffer buffer) {
        if (buffer == null) {
            return null;
        }
        buffer.order(ByteOrder.nativeOrder());
        Object value = readValue(buffer);
        if (buffer.hasRemaining()) {
            throw new IllegalArgumentException("Message corrupted");
        }
        return value;
    }

    /**
     * Reads the next value, type byte first.
     */
    public Object readValue(ByteBuffer buffer) {
        if (!buffer.hasRemaining()) {
            throw new IllegalArgumentException("Message corrupted");
        }
        return readValueOfType(buffer.get(), buffer);
    }

    /**
     * Reads the data of a value whose type byte has been read.
     */
    public Object readValueOfType(byte type, ByteBuffer buffer) {
        switch (type) {
            case 0:
                return null;
            case 1:
                return Boolean.TRUE;
            case 2:
                return Boolean.FALSE;
            case 3:
                return buffer.getInt();
            case 4:
                return buffer.getLong();
            case 6:
                readAlignment(buffer, 8);
                return buffer.getDouble();
            case 7:
                return new String(readBytes(buffer), StandardCharsets.UTF_8);
            case 8:
                return readBytes(buffer);
            case 12: {
                int size = readSize(buffer);
                List list = new ArrayList(size);
                for (int i = 0; i < size; i++) {
                    list.add(readValue(buffer));
                }
                return list;
            }
            case 13: {
                int size = readSize(buffer);
                Map map = new LinkedHashMap();
                for (int i = 0; i < size; i++) {
                    Object key = readValue(buffer);
                    map.put(key, readValue(buffer));
                }
                return map;
            }
            default:
                throw new IllegalArgumentException("Message corrupted");
        }
    }

    /**
     * Writes one value, type byte first. Other types than those listed on the class are rejected.
     */
    public void writeValue(ExposedByteArrayOutputStream stream, Object value) {
        if (value == null) {
            stream.write(0);
        } else if (value instanceof Boolean) {
            stream.write((Boolean) value ? 1 : 2);
        } else if (value instanceof Integer) {
            stream.write(3);
            writeNumber(stream, (Integer) value, 4);
        } else if (value instanceof Long) {
            stream.write(4);
            writeNumber(stream, (Long) value, 8);
        } else if (value instanceof Double) {
            stream.write(6);
            writeAlignment(stream, 8);
            writeNumber(stream, Double.doubleToLongBits((Double) value), 8);
        } else if (value instanceof String) {
            stream.write(7);
            writeBytes(stream, ((String) value).getBytes(StandardCharsets.UTF_8));
        } else if (value instanceof byte[]) {
            stream.write(8);
            writeBytes(stream, (byte[]) value);
        } else if (value instanceof List) {
            List list = (List) value;
            stream.write(12);
            writeSize(stream, list.size());
            for (Object element : list) {
                writeValue(stream, element);
            }
        } else if (value instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) value;
            stream.write(13);
            writeSize(stream, map.size());
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                writeValue(stream, entry.getKey());
                writeValue(stream, entry.getValue());
            }
        } else {
            throw new IllegalArgumentException("Unsupported value: '" + value + "' of type '" + value.getClass() + "'");
        }
    }

    public static void writeSize(ExposedByteArrayOutputStream stream, int size) {
        if (size < 254) {
            stream.write(size);
        } else if (size <= 0xffff) {
            stream.write(254);
            writeNumber(stream, size, 2);
        } else {
            stream.write(255);
            writeNumber(stream, size, 4);
        }
    }

    public static int readSize(ByteBuffer buffer) {
        int size = buffer.get() & 0xff;
        if (size < 254) {
            return size;
        }
        if (size == 254) {
            return buffer.getChar();
        }
        return buffer.getInt();
    }

    private static void writeBytes(ExposedByteArrayOutputStream stream, byte[] bytes) {
        writeSize(stream, bytes.length);
        stream.write(bytes, 0, bytes.length);
    }

    private static byte[] readBytes(ByteBuffer buffer) {
        byte[] bytes = new byte[readSize(buffer)];
        buffer.get(bytes);
        return bytes;
    }

    // The low byteCount bytes of value, in the platform's byte order.
    private static void writeNumber(ExposedByteArrayOutputStream stream, long value, int byteCount) {
        boolean littleEndian = ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN;
        for (int i = 0; i < byteCount; i++) {
            int shift = 8 * (littleEndian ? i : byteCount - 1 - i);
            stream.write((int) (value >>> shift) & 0xff);
        }
    }

    private static void writeAlignment(ExposedByteArrayOutputStream stream, int alignment) {
        int mod = stream.size() % alignment;
        if (mod != 0) {
            for (int i = 0; i < alignment - mod; i++) {
                stream.write(0);
            }
        }
    }

    private static void readAlignment(ByteBuffer buffer, int alignment) {
        int mod = buffer.position() % alignment;
        if (mod != 0) {
            buffer.position(buffer.position() + alignment - mod);
        }
    }
}
