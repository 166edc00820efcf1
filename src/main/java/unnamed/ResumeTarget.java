package unnamed;

/**
 * The owner of a suspend function: run(arg, continuation) runs it, or, when continuation's
 * stateBits carry the sign bit, continues it from the state saved there.
 */
public interface ResumeTarget {
    Object run(Object arg, ResumeContinuation continuation);
}
