/*
 * Converts between JSON values and UTF-8 byte buffers, with null mapping to null in both
 * directions. A shared stateless instance is kept in INSTANCE.
 */
package unnamed;

import java.nio.ByteBuffer;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class JsonMessageCodec implements BufferCodec {
    public static final JsonMessageCodec INSTANCE;

    @Override
    public final Object decode(ByteBuffer byteBuffer) {
        if (byteBuffer == null) {
            return null;
        }
        try {
            String text = Utf8Codec.decode(byteBuffer);
            JSONTokener jSONTokener = new JSONTokener(text);
            Object value = jSONTokener.nextValue();
            // The input must hold exactly one JSON value. For example, "1 2" parses 1 but then
            // finds more input, so it is rejected.
            if (jSONTokener.more()) {
                throw new IllegalArgumentException("Invalid JSON");
            }
            return value;
        }
        catch (JSONException jSONException) {
            throw new IllegalArgumentException("Invalid JSON", jSONException);
        }
    }

    @Override
    public final ByteBuffer encode(Object object) {
        if (object == null) {
            return null;
        }
        Object wrapped = ContextCodec.wrap(object);
        // A string is quoted and escaped so it decodes back as a JSON string. For example, hi is
        // sent as "hi". Other wrapped values are written with their toString form.
        if (wrapped instanceof String) {
            String quoted = JSONObject.quote((String) wrapped);
            return Utf8Codec.encode(quoted);
        }
        String text = wrapped.toString();
        return Utf8Codec.encode(text);
    }

    static {
        JsonMessageCodec jsonMessageCodec;
        INSTANCE = jsonMessageCodec = new JsonMessageCodec();
    }
}
