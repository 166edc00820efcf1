package unnamed;

import java.nio.charset.StandardCharsets;

/**
 * kind 0 performs a prepared ServerRequest and returns its response map; kind 1 reads an
 * AppStateStore and returns the stored JSON as a UTF-8 string, or null when nothing is stored.
 */
public final class ReadTask implements Action {
    public final int kind;
    public final Object target;

    public ReadTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object run() {
        switch (this.kind) {
            case 0:
                return ((ServerRequest) this.target).execute();
            default: {
                byte[] stored = ((AppStateStore) this.target).readDecrypted();
                return stored == null ? null : new String(stored, StandardCharsets.UTF_8);
            }
        }
    }
}
