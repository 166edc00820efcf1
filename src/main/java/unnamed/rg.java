package unnamed;

/** The sending side of a channel: b sends element without waiting and returns the outcome. */
public interface rg {
    Object b(Object element);
}
