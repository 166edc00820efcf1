/*
 * Each method passes one appearance flag as the mask, so only that bar's light appearance changes
 * and the window's other appearance bits stay as they were.
 */
package unnamed;

import android.view.WindowInsetsController;

/**
 * Sets or clears the light system-bar appearances of a window (API 30).
 */
public final class InsetsHelper {
    private InsetsHelper() {
    }

    /**
     * A value equal to the mask turns the light navigation-bar appearance on, which gives dark
     * icons on a light bar.
     */
    public static void setLightNavigationBarAppearance(WindowInsetsController controller) {
        controller.setSystemBarsAppearance(WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS, WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
    }

    public static void clearLightNavigationBarAppearance(WindowInsetsController controller) {
        // A value of 0 under the same mask clears only that one flag.
        controller.setSystemBarsAppearance(0, WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
    }

    public static void setLightStatusBarAppearance(WindowInsetsController controller) {
        controller.setSystemBarsAppearance(WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
    }

    public static void clearLightStatusBarAppearance(WindowInsetsController controller) {
        controller.setSystemBarsAppearance(0, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
    }
}
