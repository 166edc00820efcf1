package unnamed;

/** A reflected callable. Without Kotlin reflection a reference stands for itself. */
public interface Reflected {
}
