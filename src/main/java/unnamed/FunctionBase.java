package unnamed;

/** A function that knows its arity. */
public interface FunctionBase {
    int getArity();
}
