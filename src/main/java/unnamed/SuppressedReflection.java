/*
 * Looks up Throwable.addSuppressed(Throwable) by reflection once, when the class loads, and stores
 * it in addSuppressedMethod, or null if Throwable's public methods hold no such overload.
 */
package unnamed;

import java.lang.reflect.Method;
import java.util.Objects;

public abstract class SuppressedReflection {

    public static final Method addSuppressedMethod;

    static {
        Method method;
        Method[] methods = Throwable.class.getMethods();
        int length = methods.length;
        int i = 0;
        while (true) {
            // Reaching the end without a match leaves method null.
            if (i >= length) {
                method = null;
                break;
            }
            method = methods[i];
            if (Objects.equals(method.getName(), "addSuppressed")) {
                Class[] parameterTypes = method.getParameterTypes();
                // Only a one-parameter overload is considered, and its parameter type must be
                // exactly Throwable.
                Class cls = (Class) (parameterTypes.length == 1 ? parameterTypes[0] : null);
                if (Objects.equals(cls, Throwable.class)) {
                    break;
                }
            }
            i++;
        }
        addSuppressedMethod = method;
        int length2 = methods.length;
        int i2 = 0;
        while (true) {
            if (i2 >= length2) {
                break;
            }
            Method method2 = methods[i2];
            if (Objects.equals(method2.getName(), "getSuppressed")) {
                break;
            } else {
                i2++;
            }
        }
    }
}
