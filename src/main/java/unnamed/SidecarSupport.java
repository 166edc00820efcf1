/*
 * Thin helpers over the androidx sidecar provider: one gets the sidecar implementation for a
 * context's application context, the other reads and parses the sidecar API version.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

import androidx.window.sidecar.SidecarInterface;
import androidx.window.sidecar.SidecarProvider;

public abstract class SidecarSupport {
    public static SidecarInterface sidecarFor(Context context) {
        return SidecarProvider.getSidecarImpl(context.getApplicationContext());
    }

    public static AppVersion findApiVersion() {
        try {
            String apiVersion = SidecarProvider.getApiVersion();
            // An empty or null version string, like a missing sidecar class, yields null.
            if (!TextUtils.isEmpty(apiVersion)) {
                AppVersion baseline = AppVersion.BASELINE;
                return DriverSupport.parseVersion(apiVersion);
            }
        } catch (NoClassDefFoundError | UnsupportedOperationException e) {
            // No sidecar implementation is available.
        }
        return null;
    }
}
