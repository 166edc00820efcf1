package unnamed;

import java.io.IOException;

/**
 * Every method here ends by throwing, so a call never returns normally. Each message is the prefix
 * followed by the other arguments in parameter order.
 */
public final class ThrowHelper {
    public static void throwClassCast() {
        throw new ClassCastException();
    }

    /**
     * The message is the prefix followed by obj. For example, "Bad value: " and 5 give "Bad value:
     * 5".
     */
    public static void throwIo(Object obj, String str) throws IOException {
        StringBuilder sb = new StringBuilder(str);
        sb.append(obj);
        throw new IOException(sb.toString());
    }

    /**
     * ")." is appended after obj, so the prefix is expected to open the parenthesis.
     * RequestException takes str2 as its code and the built text as its message.
     */
    public static void throwWithCodeAndMessage(Object obj, String str, String str2) {
        try {
            StringBuilder sb = new StringBuilder(str);
            sb.append(obj);
            sb.append(").");
            throw new RequestException(str2, sb.toString());
        } catch (Throwable thrown) {
            // RequestException escapes through sneakyThrow, so this method needs no throws clause.
            throw sneakyThrow(thrown);
        }
    }

    public static void throwIllegalState(String str) {
        throw new IllegalStateException(str);
    }

    /**
     * The index comes before obj. For example, ("Index ", 3, " is invalid") gives "Index 3 is
     * invalid".
     */
    public static void throwIllegalArgumentIndexed(String str, int i, Object obj) {
        StringBuilder sb = new StringBuilder(str);
        sb.append(i);
        sb.append(obj);
        throw new IllegalArgumentException(sb.toString());
    }

    public static void throwIndexOutOfBounds(String str, int i, Object obj, int i2) {
        StringBuilder sb = new StringBuilder(str);
        sb.append(i);
        sb.append(obj);
        sb.append(i2);
        throw new IndexOutOfBoundsException(sb.toString());
    }

    public static void throwIndexOutOfBoundsDetailed(String str, int i, Object obj, int i2, Object obj2) {
        StringBuilder sb = new StringBuilder(str);
        sb.append(i);
        sb.append(obj);
        sb.append(i2);
        sb.append(obj2);
        throw new IndexOutOfBoundsException(sb.toString());
    }

    public static void throwWithCode(String str, String str2) {
        try {
            throw new RequestException(str, str2);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public static void throwIllegalStateWith(Object obj, String str) {
        StringBuilder sb = new StringBuilder(str);
        sb.append(obj);
        CharSequence message = sb.toString();
        throw new IllegalStateException(message.toString());
    }

    public static void throwIllegalArgument(String str) {
        throw new IllegalArgumentException(str);
    }

    public static void throwIllegalArgumentDetailed(String str, int i, Object obj, int i2) {
        StringBuilder sb = new StringBuilder(str);
        sb.append(i);
        sb.append(obj);
        sb.append(i2);
        CharSequence message = sb.toString();
        throw new IllegalArgumentException(message.toString());
    }

    /**
     * NoSuchFieldException is checked but leaves here undeclared, so callers cannot catch it by
     * that type without a try that compiles.
     */
    public static void throwNoSuchField(Object obj, String str) {
        try {
            StringBuilder sb = new StringBuilder(str);
            sb.append(obj);
            throw new NoSuchFieldException(sb.toString());
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
