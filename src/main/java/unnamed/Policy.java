package unnamed;

/** The context of blocking scheduled tasks. */
public final class Policy implements Dispatcher {
    public static final Policy INSTANCE = new Policy();

    private Policy() {
    }

    @Override
    public String toString() {
        return "Blocking";
    }
}
