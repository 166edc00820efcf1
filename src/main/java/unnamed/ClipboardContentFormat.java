package unnamed;

public enum ClipboardContentFormat {
    PLAIN_TEXT;

    // The only format, plain text, is matched by its MIME type.
    public static ClipboardContentFormat fromName(String value) {
        for (ClipboardContentFormat format : ClipboardContentFormat.values()) {
            // The argument is compared, not the constant, so only "text/plain" matches.
            if ("text/plain".equals(value)) {
                return format;
            }
        }
        // Any other value, null included, throws. The return is never reached.
        ThrowHelper.throwNoSuchField(value, "No such ClipboardContentFormat: ");
        return null;
    }
}
