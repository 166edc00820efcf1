package unnamed;

/**
 * The accessibility side of the platform views: the bridge they report to, whether a view
 * intercepts input, and the release of a view by id.
 */
public interface SurfaceListener {
    void detach();

    void attach(io.flutter.view.b delegate);

    boolean shouldIntercept(int viewId);

    void release(int viewId);
}
