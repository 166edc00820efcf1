package unnamed;

/**
 * The type of SurfaceHost.frameSink, which nothing reads or writes.
 */
public final class FrameSink {
}
