/*
 * On API levels below 28, looks up Thread's static getUncaughtExceptionPreHandler method by
 * reflection, caches the result, and hands the exception to the handler it returns, if there is
 * one, on the current thread.
 */
package unnamed;

import android.os.Build;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/** Passes exceptions to the thread's uncaught-exception pre-handler on API levels below 28. */
public final class PreHandlerExceptionHandler extends ContextElement implements ExceptionHandlerElement {
    /**
     * Starts as this, which means no lookup has run yet; afterwards it holds the Method that was
     * found, or null when the lookup failed or the method was not public and static.
     */
    private volatile Object preHandler = this;

    public PreHandlerExceptionHandler() {
        super(ProfileInstallerCodec.KEY);
    }

    public final void dispatchUncaught(Throwable exception) throws IllegalAccessException, InvocationTargetException {
        if (Build.VERSION.SDK_INT >= 28) {
            return;
        }
        Object cached = this.preHandler;
        Method method = null;
        // The reflective lookup runs once; its result, possibly null, is cached.
        if (cached == this) {
            try {
                method = Thread.class.getDeclaredMethod("getUncaughtExceptionPreHandler", null);
                // A method that is not both public and static counts as missing, so the
                // null-receiver invoke below only targets a static method.
                if (!Modifier.isPublic(method.getModifiers()) || !Modifier.isStatic(method.getModifiers())) {
                    method = null;
                }
            } catch (Throwable e) {
            }
            this.preHandler = method;
        } else {
            method = (Method) cached;
        }
        // With no method, or with a returned object that is not an UncaughtExceptionHandler, the
        // exception is dropped without being passed anywhere.
        Object handlerObject = method != null ? method.invoke(null, null) : null;
        Thread.UncaughtExceptionHandler uncaughtExceptionHandler = handlerObject instanceof Thread.UncaughtExceptionHandler ? (Thread.UncaughtExceptionHandler) handlerObject : null;
        if (uncaughtExceptionHandler != null) {
            uncaughtExceptionHandler.uncaughtException(Thread.currentThread(), exception);
        }
    }
}
