package unnamed;

/**
 * Runs one Action on the bridge executor and posts exactly one reply to the main thread through
 * bridge.mainHandler. Failures map as in DriverNativeBridge.onStateChanged: a RequestException keeps
 * its code and message, a SecurityException becomes PERMISSION_DENIED and anything else
 * NATIVE_OPERATION_FAILED.
 */
public final class OffThreadTask implements Runnable {
    public final Action action;
    public final DriverNativeBridge bridge;
    public final MethodResult result;

    public OffThreadTask(Action action, DriverNativeBridge bridge, MethodResult result) {
        this.action = action;
        this.bridge = bridge;
        this.result = result;
    }

    @Override
    public final void run() {
        final MethodResult result = this.result;
        Runnable reply;
        try {
            final Object value = this.action.run();
            reply = () -> result.success(value);
        } catch (RequestException error) {
            reply = () -> result.error((Object) null, error.code, error.getMessage());
        } catch (SecurityException error) {
            reply = () -> result.error((Object) null, "PERMISSION_DENIED", "Android denied this operation.");
        } catch (Throwable error) {
            // Throwable, not Exception: the caller waits for one reply whatever the failure was.
            reply = () -> result.error((Object) null, "NATIVE_OPERATION_FAILED", "The Android operation could not be completed.");
        }
        this.bridge.mainHandler.post(reply);
    }
}
