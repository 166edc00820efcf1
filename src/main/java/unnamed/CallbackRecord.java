package unnamed;

import java.lang.reflect.Method;

/** A subscription to undo: invoking method on target with argument removes the listener. */
public final class CallbackRecord {
    public final Method method;
    public final Object target;
    public final Object argument;

    public CallbackRecord(Method method, Object target, Object argument) {
        this.method = method;
        this.target = target;
        this.argument = argument;
    }
}
