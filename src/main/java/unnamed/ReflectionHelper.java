package unnamed;

/**
 * The factory of reflected callables. Without Kotlin reflection it makes none: a property
 * reference stands for itself (LazyPropertyReference.getReflected).
 */
public final class ReflectionHelper {
    public static final ReflectionHelper INSTANCE = new ReflectionHelper();

    private ReflectionHelper() {
    }
}
