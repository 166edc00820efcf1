/*
 * A shared one-argument function that keeps a coroutine context element only when it is a
 * CoroutineDispatcher. A value that is not a CoroutineElement fails the cast with
 * ClassCastException.
 */
package unnamed;

public final class WrapperFilter extends ArityLambda implements UnaryFunction {
    public static final WrapperFilter INSTANCE = new WrapperFilter(1);

    public WrapperFilter(int arity) {

        super(arity);

    }

    /**
     * Returns the value when it is a CoroutineDispatcher, otherwise null.
     */
    @Override
    public final Object invoke(Object value) {

        CoroutineElement uiDispatcherService = (CoroutineElement) value;

        Object result = uiDispatcherService instanceof CoroutineDispatcher ? (CoroutineDispatcher) uiDispatcherService : null;

        return result;

    }

}
