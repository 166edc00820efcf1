package unnamed;

import android.app.Activity;

/**
 * Imports the camera original of one capture into the document ledger once the camera app has
 * returned. Any result other than RESULT_OK counts as a close: the capture is then recorded as
 * cancelled and run returns null; otherwise run returns the capture metadata.
 */
public final class PhotoResultHandler implements Action {
    public final int resultCode;
    public final DriverNativeBridge bridge;
    public final CaptureRef capture;

    public PhotoResultHandler(int resultCode, DriverNativeBridge bridge, CaptureRef capture) {
        this.resultCode = resultCode;
        this.bridge = bridge;
        this.capture = capture;
    }

    @Override
    public final Object run() {
        return new DocumentLedger(this.bridge.activity).loadCaptureMetadata(this.capture, this.resultCode != Activity.RESULT_OK);
    }
}
