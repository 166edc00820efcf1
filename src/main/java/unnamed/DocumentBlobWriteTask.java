package unnamed;

import org.json.JSONObject;

/**
 * Stores the bytes of storeDocumentBlob as a new encrypted blob of the origin. The ledger is read
 * and updated under DocumentLedger.LOCK; the reply is the blob record as a map.
 */
public final class DocumentBlobWriteTask implements Action {
    public final DriverNativeBridge bridge;
    public final Origin origin;
    public final String draftId;
    public final String name;
    public final byte[] bytes;

    public DocumentBlobWriteTask(DriverNativeBridge bridge, Origin origin, String draftId, String name, byte[] bytes) {
        this.bridge = bridge;
        this.origin = origin;
        this.draftId = draftId;
        this.name = name;
        this.bytes = bytes;
    }

    @Override
    public final Object run() {
        try {
            DocumentLedger ledger = new DocumentLedger(this.bridge.activity);
            synchronized (DocumentLedger.LOCK) {
                JSONObject state = ledger.readLedger();
                return ledger.createBlob(state, this.origin, this.draftId, this.name, this.bytes.length, null, this.bytes);
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
