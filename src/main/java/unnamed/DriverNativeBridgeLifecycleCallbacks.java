package unnamed;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Follows the bridge's own activity. On resume it marks the bridge visible and tells DriverSupport
 * the activity is in the foreground; on pause it clears both, which lets DriverSupport stop
 * tracking that may not run in the background. Callbacks for any other activity are ignored.
 */
public final class DriverNativeBridgeLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
    public final DriverNativeBridge bridge;

    public DriverNativeBridgeLifecycleCallbacks(DriverNativeBridge bridge) {
        this.bridge = bridge;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (activity != this.bridge.activity) {
            return;
        }
        this.bridge.appVisible = true;
        DriverSupport.setForegroundActivity(activity, true);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (activity != this.bridge.activity) {
            return;
        }
        this.bridge.appVisible = false;
        DriverSupport.setForegroundActivity(activity, false);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
