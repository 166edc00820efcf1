package unnamed;

/**
 * A render surface and the renderer attached to it; null while detached.
 */
public final class DisplayOwner {
    public io.flutter.embedding.engine.renderer.e renderer;
}
