package unnamed;

/**
 * A merged holder. As a method call it carries the method name and the decoded arguments. Built
 * with (variant, flag) it is a mutable pair, first and second. instance() returns the
 * process-wide shared holder, created on first use.
 */
public final class ChannelHolder {
    private static ChannelHolder shared;
    public final String method;
    public final Object arguments;
    public Object first;
    public Object second;

    public ChannelHolder(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    // Neither argument is retained.
    public ChannelHolder(int variant, boolean flag) {
        this.method = null;
        this.arguments = null;
    }

    public static synchronized ChannelHolder instance() {
        if (shared == null) {
            shared = new ChannelHolder(0, false);
        }
        return shared;
    }
}
