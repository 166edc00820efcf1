package unnamed;

/**
 * The reply to one method call; exactly one of the three is called, once.
 */
public interface MethodResult {
    void success(Object result);

    void error(Object details, String code, String message);

    void notImplemented();
}
