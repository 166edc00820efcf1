package unnamed;

/** A frame of a suspended call chain; getCallerFrame is the frame that waits for it, or null. */
public interface ContinuationBase {
    ContinuationBase getCallerFrame();
}
