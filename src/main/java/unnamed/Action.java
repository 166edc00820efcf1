package unnamed;

/** A unit of work with no arguments; run() returns its result or throws a coded failure. */
public interface Action {
    Object run();
}
