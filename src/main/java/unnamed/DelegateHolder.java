package unnamed;

/**
 * The accessibility bridge that platform-view accessibility events go to; null while detached.
 */
public final class DelegateHolder {
    public io.flutter.view.b delegate;
}
