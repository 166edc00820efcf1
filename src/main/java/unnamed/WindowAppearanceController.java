/*
 * Turns light navigation-bar and light status-bar appearance on or off for one window, updating
 * both the legacy decor-view visibility flag and the matching appearance on the window's insets
 * controller.
 */
package unnamed;

import android.view.View;
import android.view.Window;
import android.view.WindowInsetsController;

/** Switches the light navigation bar and light status bar appearance of a window. */
public class WindowAppearanceController extends BaseTask {
    public final Window window;
    public final WindowInsetsController insetsController;

    public WindowAppearanceController(Window window) {
        // Window.getInsetsController exists only from API level 30, so constructing this object
        // needs that level.
        this.insetsController = window.getInsetsController();
        this.window = window;
    }

    @Override // unnamed.BaseTask
    public final void setLightNavigationBar(boolean isDark) {
        Window window = this.window;
        if (!isDark) {
            if (window != null) {
                View decorView = window.getDecorView();
                // Clears only SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR and keeps the other visibility flags.
                decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
            }
            InsetsHelper.clearLightNavigationBarAppearance(this.insetsController);
            return;
        }
        if (window != null) {
            View decorView = window.getDecorView();
            decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        }
        InsetsHelper.setLightNavigationBarAppearance(this.insetsController);
    }

    @Override // unnamed.BaseTask
    public final void setLightStatusBar(boolean isDark) {
        Window window = this.window;
        if (!isDark) {
            if (window != null) {
                View decorView = window.getDecorView();
                decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
            InsetsHelper.clearLightStatusBarAppearance(this.insetsController);
            return;
        }
        if (window != null) {
            View decorView = window.getDecorView();
            decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        InsetsHelper.setLightStatusBarAppearance(this.insetsController);
    }
}
