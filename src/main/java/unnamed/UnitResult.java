package unnamed;

/** The value of a call that has no result. */
public final class UnitResult {
    public static final UnitResult INSTANCE = new UnitResult();

    private UnitResult() {
    }

    public String toString() {
        return "kotlin.Unit";
    }
}
