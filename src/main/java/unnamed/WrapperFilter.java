package unnamed;

public final class WrapperFilter extends ArityLambda implements da {
    public static final WrapperFilter INSTANCE = new WrapperFilter(1);

    public WrapperFilter(int arity) {

        super(arity);

    }

    /**
     * Returns the value when it is a w3, otherwise null.
     */
    @Override
    public final Object e(Object value) {

        q3 uiDispatcherService = (q3) value;

        Object result = uiDispatcherService instanceof w3 ? (w3) uiDispatcherService : null;

        return result;

    }

}
