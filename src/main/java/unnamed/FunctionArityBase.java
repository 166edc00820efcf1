/*
 * A continuation base whose arity is fixed at two. When it has no completion, toString names the
 * first generic interface the runtime class implements, with the "kotlin.jvm.functions." prefix
 * removed.
 */
package unnamed;

public abstract class FunctionArityBase extends BaseContinuation implements FunctionBase {
    public final int arity;

    public FunctionArityBase(ContinuationCaller completion) {
        super(completion);
        this.arity = 2;
    }

    @Override
    public final int getArity() {
        return this.arity;
    }

    @Override
    public final String toString() {
        // without a completion, render as the implemented function interface
        if (this.completion == null) {
            String s = getClass().getGenericInterfaces()[0].toString();
            // The 21 characters removed are exactly the length of "kotlin.jvm.functions.", so
            // "kotlin.jvm.functions.Function2<...>" becomes "Function2<...>".
            return s.startsWith("kotlin.jvm.functions.") ? s.substring(21) : s;
        }
        return super.toString();
    }
}
