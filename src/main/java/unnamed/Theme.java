package unnamed;

/** The context of non-blocking scheduled tasks. */
public final class Theme implements Dispatcher {
    public static final Theme INSTANCE = new Theme();

    private Theme() {
    }

    @Override
    public String toString() {
        return "NonBlocking";
    }
}
