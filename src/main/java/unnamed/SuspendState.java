package unnamed;

/** A local of a suspend function that a ResumeContinuation keeps across a suspension. */
public interface SuspendState {
}
