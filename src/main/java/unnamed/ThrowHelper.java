/*
 * Static helpers that build an exception message and throw. Each method always throws and never
 * returns normally. Checked exceptions are rethrown through sneakyThrow, so callers need no throws
 * clause.
 */
package unnamed;

import java.io.IOException;

public final class ThrowHelper {
    public static void throwClassCast() {
        throw new ClassCastException();
    }

    /**
     * The message is the prefix followed by value. For example, "Bad value: " and 5 give "Bad
     * value: 5".
     */
    public static void throwIo(Object value, String prefix) throws IOException {
        StringBuilder sb = new StringBuilder(prefix);
        sb.append(value);
        throw new IOException(sb.toString());
    }

    /**
     * ")." is appended after value, so the prefix is expected to open the parenthesis.
     * RequestException takes code as its code and the built text as its message.
     */
    public static void throwWithCodeAndMessage(Object value, String prefix, String code) {
        try {
            StringBuilder sb = new StringBuilder(prefix);
            sb.append(value);
            sb.append(").");
            // The catch below only routes this checked RequestException through sneakyThrow. It
            // reaches the caller unchanged.
            throw new RequestException(code, sb.toString());
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public static void throwIllegalState(String message) {
        throw new IllegalStateException(message);
    }

    /**
     * The index comes before suffix. For example, ("Index ", 3, " is invalid") gives "Index 3 is
     * invalid".
     */
    public static void throwIllegalArgumentIndexed(String prefix, int index, Object suffix) {
        StringBuilder sb = new StringBuilder(prefix);
        sb.append(index);
        sb.append(suffix);
        throw new IllegalArgumentException(sb.toString());
    }

    /**
     * For example, ("Index ", 5, " out of bounds for size ", 3) gives "Index 5 out of bounds for
     * size 3".
     */
    public static void throwIndexOutOfBounds(String prefix, int index, Object middle, int size) {
        StringBuilder sb = new StringBuilder(prefix);
        sb.append(index);
        sb.append(middle);
        sb.append(size);
        throw new IndexOutOfBoundsException(sb.toString());
    }

    /**
     * The same as throwIndexOutOfBounds with suffix appended at the end.
     */
    public static void throwIndexOutOfBoundsDetailed(String prefix, int index, Object middle, int size, Object suffix) {
        StringBuilder sb = new StringBuilder(prefix);
        sb.append(index);
        sb.append(middle);
        sb.append(size);
        sb.append(suffix);
        throw new IndexOutOfBoundsException(sb.toString());
    }

    public static void throwWithCode(String code, String message) {
        try {
            // The exception is thrown as built, with code and message unchanged, and goes through
            // sneakyThrow so the method needs no throws clause.
            throw new RequestException(code, message);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * For example, ("Another handler is already registered: ", h) appends h's string form after
     * the prefix.
     */
    public static void throwIllegalStateWith(Object value, String prefix) {
        StringBuilder sb = new StringBuilder(prefix);
        sb.append(value);
        throw new IllegalStateException(sb.toString());
    }

    public static void throwIllegalArgument(String message) {
        throw new IllegalArgumentException(message);
    }

    /**
     * It builds the same four-part message as throwIndexOutOfBounds but throws
     * IllegalArgumentException.
     */
    public static void throwIllegalArgumentDetailed(String prefix, int index, Object middle, int size) {
        StringBuilder sb = new StringBuilder(prefix);
        sb.append(index);
        sb.append(middle);
        sb.append(size);
        throw new IllegalArgumentException(sb.toString());
    }

    public static void throwNoSuchField(Object value, String prefix) {
        try {
            StringBuilder sb = new StringBuilder(prefix);
            sb.append(value);
            // NoSuchFieldException is checked and is rethrown undeclared through the catch below.
            throw new NoSuchFieldException(sb.toString());
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable is thrown as it is.
        throw (T) thrown;
    }
}
