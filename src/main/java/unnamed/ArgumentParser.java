package unnamed;

/** Checks on the arguments of channel calls. */
public final class ArgumentParser {
    private ArgumentParser() {
    }

    /** Accepts an Integer or a Long; anything else fails with INVALID_ARGUMENT naming the argument. */
    public static long requireLong(Object value, String name) {
        if (!(value instanceof Integer) && !(value instanceof Long)) {
            throw new RequestException("INVALID_ARGUMENT", name + " must be an integer.");
        }
        return ((Number) value).longValue();
    }
}
