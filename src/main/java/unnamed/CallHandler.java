package unnamed;

/**
 * Handles the method calls of a MethodChannel, on the thread that delivers them.
 */
public interface CallHandler {
    void onStateChanged(ChannelHolder call, MethodResult result);
}
