package unnamed;

/**
 * The type of SurfaceHost.lifecycleState, which nothing reads or writes.
 */
public final class Renderer {
}
