package unnamed;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * A method bound to receiver: e(value) calls owner's one-argument method name on receiver and
 * returns its result, or UnitResult.INSTANCE for a void method. signature is its JVM form.
 */
public final class FunctionAdapter extends ArityLambda implements UnaryFunction {
    public final Object receiver;
    public final Class owner;
    public final String name;
    public final String signature;

    // flags and kind describe the reference for Kotlin reflection; they are not retained.
    public FunctionAdapter(int arity, Object receiver, Class owner, String name, String signature, int flags, int kind) {
        super(arity);
        this.receiver = receiver;
        this.owner = owner;
        this.name = name;
        this.signature = signature;
    }

    @Override
    public final Object invoke(Object value) {
        try {
            for (Method method : this.owner.getMethods()) {
                if (method.getName().equals(this.name) && method.getParameterCount() == 1) {
                    Object result = method.invoke(this.receiver, value);
                    return method.getReturnType() == void.class ? UnitResult.INSTANCE : result;
                }
            }
            throw new NoSuchMethodException(this.owner.getName() + "." + this.signature);
        } catch (InvocationTargetException thrown) {
            throw rethrow(thrown.getCause());
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
