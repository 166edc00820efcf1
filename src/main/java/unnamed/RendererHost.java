/*
 * Contract for a host that attaches, detaches, suspends and closes a renderer.
 */
package unnamed;

public interface RendererHost {
    void attachRenderer(io.flutter.embedding.engine.renderer.e renderer);

    void detachRenderer();

    void suspend();

    void close();

    io.flutter.embedding.engine.renderer.e getAttachedRenderer();
}
