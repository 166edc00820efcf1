package unnamed;

import java.lang.reflect.Type;

/** A lambda of a given arity. Its text is the function type it implements. */
public abstract class ArityLambda implements FunctionBase {
    public final int arity;

    public ArityLambda(int arity) {
        this.arity = arity;
    }

    @Override
    public int getArity() {
        return this.arity;
    }

    @Override
    public String toString() {
        Type[] types = getClass().getGenericInterfaces();
        if (types.length == 0) {
            return super.toString();
        }
        String s = types[0].toString();
        // "kotlin.jvm.functions." is 21 characters long.
        return s.startsWith("kotlin.jvm.functions.") ? s.substring(21) : s;
    }
}
