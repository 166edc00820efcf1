package unnamed;

public final class ContextCodec {
    private ContextCodec() {
    }
}
