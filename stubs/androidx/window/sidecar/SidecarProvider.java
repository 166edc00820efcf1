package androidx.window.sidecar;

// Stand-in for androidx.window.sidecar.SidecarProvider of the device's OEM sidecar library
// (outside code, not served). It stands for a device that has no sidecar: there is no
// implementation and no version to report, which SidecarSupport tolerates.

import android.content.Context;

public final class SidecarProvider {
    private SidecarProvider() {
    }

    /** The device's sidecar; a device without one has none to give. */
    public static SidecarInterface getSidecarImpl(Context context) {
        throw new UnsupportedOperationException("This device has no window sidecar.");
    }

    /** The sidecar API version; a device without a sidecar has none. */
    public static String getApiVersion() {
        throw new UnsupportedOperationException("This device has no window sidecar.");
    }
}
