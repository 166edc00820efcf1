package unnamed;

/** A function of one argument. */
public interface da {
    Object e(Object obj);
}
