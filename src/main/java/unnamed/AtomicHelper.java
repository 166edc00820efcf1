package unnamed;

public abstract class AtomicHelper {
}
