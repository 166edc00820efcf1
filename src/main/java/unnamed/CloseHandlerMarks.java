package unnamed;

/**
 * The marks of a channel's close-handler slot (BufferedChannel.CLOSE_HANDLER): CLOSE_HANDLER_CLOSED
 * once it closed with no handler installed, CLOSE_HANDLER_INVOKED once a handler ran.
 */
public final class CloseHandlerMarks {
    public static final Symbol CLOSE_HANDLER_CLOSED = new Symbol("CLOSE_HANDLER_CLOSED");
    public static final Symbol CLOSE_HANDLER_INVOKED = new Symbol("CLOSE_HANDLER_INVOKED");

    private CloseHandlerMarks() {
    }
}
