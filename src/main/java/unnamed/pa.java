package unnamed;

/** A function that knows its arity. */
public interface pa {
    int b();
}
