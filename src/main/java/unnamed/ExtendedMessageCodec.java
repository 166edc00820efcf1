/*
 * Adds two option types to the standard message codec, and the other types pass to the superclass.
 * Each option is written as one tag byte followed by a list of its fields in the standard
 * encoding. readValueOfType reads that list back and rebuilds the object from the list positions,
 * so the field order in writeValue and readValueOfType must match.
 */
package unnamed;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class ExtendedMessageCodec extends StandardMessageCodec {
    @Override
    public final Object readValueOfType(byte type, ByteBuffer buffer) {
        // -127 and -126 are the signed bytes of the 129 and 130 tags written by writeValue.
        if (type == -127) {
            Object value = this.readValue(buffer);
            List list = value instanceof List ? (List) value : null;
            // A payload after the tag that is not a list decodes to null instead of throwing.
            if (list == null) return null;
            // The list elements are cast directly, so a null or non-Boolean flag throws rather
            // than taking a default.
            boolean first = (Boolean) list.get(0);
            boolean second = (Boolean) list.get(1);
            Map map = (Map) list.get(2);
            return new WebViewOptions(first, second, map);
        }
        if (type != -126) {
            // Any tag other than the two custom ones is decoded by the standard codec.
            return super.readValueOfType(type, buffer);
        }
        Object value = this.readValue(buffer);
        List list = value instanceof List ? (List) value : null;
        if (list == null) return null;
        boolean flag = (Boolean) list.get(0);
        return new BrowserOptions(flag);
    }

    @Override
    public final void writeValue(ExposedByteArrayOutputStream stream, Object value) {
        if (value instanceof WebViewOptions) {
            // This writes the tag, then a 3-element list. readValueOfType reads the elements in the
            // same order.
            stream.write(129);
            WebViewOptions options = (WebViewOptions) value;
            Object[] fields = new Object[3];
            fields[0] = options.enableJavaScript;
            fields[1] = options.enableDomStorage;
            fields[2] = options.headers;
            // The fields are written through this writeValue, so the Boolean and Map elements use
            // the standard encoding.
            this.writeValue(stream, Arrays.asList(fields));
            return;
        }
        if (value instanceof BrowserOptions) {
            // BrowserOptions is sent as a one-element list holding its flag.
            stream.write(130);
            this.writeValue(stream, Collections.singletonList(((BrowserOptions) value).showTitle));
            return;
        }
        super.writeValue(stream, value);
    }
}
