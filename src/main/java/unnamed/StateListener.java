package unnamed;

public interface StateListener {
    /**
     * Receives the owner together with the change that was delivered.
     */
    void onStateChanged(ChannelHolder owner, LifecycleChange change);
}
