package unnamed;

/**
 * The process's lifecycle owner. a counts the started activities and b the resumed ones; c and d
 * record that ON_PAUSE and ON_STOP were sent; f dispatches the events. A LeaseSyncTask of kind 5
 * or more, run a while after the last activity paused, sends the pending events.
 */
public final class hf {
    public int a;
    public int b;
    public boolean c = true;
    public boolean d = true;
    public final wc f = new wc();
}
