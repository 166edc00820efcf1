package unnamed;

/** Text helpers for header values, notification texts and names. */
public final class HeaderParser {
    private HeaderParser() {
    }

    /** True for empty or whitespace-only text. */
    public static boolean isBlank(CharSequence text) {
        for (int i = 0; i < text.length(); i++) {
            if (!Character.isWhitespace(text.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /** The first count characters, or the whole text when it is shorter. */
    public static String take(String text, int count) {
        return text.length() <= count ? text : text.substring(0, count);
    }

    /** The text without leading and trailing whitespace. */
    public static CharSequence trim(CharSequence text) {
        int start = 0;
        int end = text.length();
        while (start < end && Character.isWhitespace(text.charAt(start))) {
            start++;
        }
        while (end > start && Character.isWhitespace(text.charAt(end - 1))) {
            end--;
        }
        return text.subSequence(start, end);
    }

    /** A header value without its parameters: "application/json; charset=utf-8" gives "application/json". */
    public static String stripParameters(String value) {
        int semicolon = value.indexOf(';');
        return semicolon < 0 ? value : value.substring(0, semicolon);
    }

    /** The part after the first delimiter, or the whole text when the delimiter is absent. */
    public static String substringAfter(String text, String delimiter) {
        int index = text.indexOf(delimiter);
        return index < 0 ? text : text.substring(index + delimiter.length());
    }
}
