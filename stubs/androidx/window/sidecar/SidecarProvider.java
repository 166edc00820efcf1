package androidx.window.sidecar;

// Stand-in for androidx.window.sidecar.SidecarProvider of the device's OEM sidecar library
// (outside code, not served). It stands for a device with a working sidecar of API version
// 1.0.0: one sidecar for each context it is asked for, kept while that context lives.

import android.content.Context;

import java.util.Map;
import java.util.WeakHashMap;

public final class SidecarProvider {
    private static final Map<Context, SidecarInterface> SIDECARS = new WeakHashMap<>();

    private SidecarProvider() {
    }

    /** The device's sidecar for context. */
    public static synchronized SidecarInterface getSidecarImpl(Context context) {
        return SIDECARS.computeIfAbsent(context, key -> new SidecarInterface() {
        });
    }

    /** The sidecar API version of this device. */
    public static String getApiVersion() {
        return "1.0.0";
    }
}
