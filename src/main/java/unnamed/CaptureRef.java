package unnamed;

import android.net.Uri;

import java.io.File;

/**
 * One camera capture: its ledger key (a UUID), the document origin it belongs to, the private file
 * in the pending-capture directory and the content URI granted to the camera app.
 */
public final class CaptureRef {
    public final String captureId;
    public final Origin origin;
    public final File file;
    public final Uri uri;

    public CaptureRef(String captureId, Origin origin, File file, Uri uri) {
        this.captureId = captureId;
        this.origin = origin;
        this.file = file;
        this.uri = uri;
    }
}
