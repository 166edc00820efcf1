package unnamed;

import java.lang.reflect.InvocationTargetException;

/**
 * A coroutine exception handler: receives an exception no coroutine caught.
 */
public interface ExceptionHandlerElement {
    void dispatchUncaught(Throwable exception) throws IllegalAccessException, InvocationTargetException;
}
