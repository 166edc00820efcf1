package unnamed;

/**
 * Reads one ready blob of the origin and returns its verified plaintext bytes. kind 1, the only
 * kind the bridge queues, is this read.
 */
public final class DocumentBlobReadTask implements Action {
    public final DriverNativeBridge bridge;
    public final Origin origin;
    public final String blobId;
    public final int kind;

    public DocumentBlobReadTask(DriverNativeBridge bridge, Origin origin, String blobId, int kind) {
        this.bridge = bridge;
        this.origin = origin;
        this.blobId = blobId;
        this.kind = kind;
    }

    @Override
    public final Object run() {
        try {
            return new DocumentLedger(this.bridge.activity).readBlob(this.origin, this.blobId);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
