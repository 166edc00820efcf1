package unnamed;

public interface StateListener extends CallHandler {
    /**
     * Receives a method call together with the result that answers it once.
     */
    void onStateChanged(ChannelHolder owner, MethodResult change);
}
