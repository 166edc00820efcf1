package unnamed;

/**
 * The marks of a channel's close-handler slot (o1.l): q once it closed with no handler
 * installed, r once a handler ran.
 */
public final class q1 {
    public static final r9 q = new r9("CLOSE_HANDLER_CLOSED");
    public static final r9 r = new r9("CLOSE_HANDLER_INVOKED");

    private q1() {
    }
}
