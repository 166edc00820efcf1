package unnamed;

import android.view.View;

/**
 * Tells Dart whether the system overlays show: they do while SYSTEM_UI_FLAG_FULLSCREEN is clear.
 */
public final class SystemUiVisibilityTask implements Runnable {
    public final SystemUiVisibilityListener listener;
    public final int visibility;

    public SystemUiVisibilityTask(SystemUiVisibilityListener listener, int visibility) {
        this.listener = listener;
        this.visibility = visibility;
    }

    @Override
    public void run() {
        this.listener.owner.systemChromeChanged((this.visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0);
    }
}
