package unnamed;

/**
 * The process's lifecycle owner. startedCounter counts the started activities and resumedCounter
 * the resumed ones; pauseSent and stopSent record that ON_PAUSE and ON_STOP were sent; registry
 * dispatches the events. A LeaseSyncTask of kind 5 or more, run a while after the last activity
 * paused, sends the pending events.
 */
public final class ProcessLifecycleOwner {
    public int startedCounter;
    public int resumedCounter;
    public boolean pauseSent = true;
    public boolean stopSent = true;
    public final LifecycleRegistry registry = new LifecycleRegistry();
}
