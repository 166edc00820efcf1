package unnamed;

public final class ErrorGuard {
    private ErrorGuard() {
    }
}
