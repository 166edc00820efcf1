package unnamed;

/** A flow whose collection a ResumeContinuation keeps across a suspension. */
public interface FlowHolder {
}
