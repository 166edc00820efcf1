/*
 * Reads the current window insets from the WindowManager and wraps them in WindowInsetsCompat. A
 * single stateless instance is kept in INSTANCE.
 */
package unnamed;

import android.content.Context;
import android.view.WindowInsets;
import android.view.WindowManager;

public final class WindowInsetsProvider {
    public static final WindowInsetsProvider INSTANCE;

    public final WindowInsetsCompat currentInsets(Context context) {
        // getCurrentWindowMetrics exists only from API level 30, so this path needs that level or
        // higher.
        WindowInsets windowInsets = context.getSystemService(WindowManager.class).getCurrentWindowMetrics()
                .getWindowInsets();
        return new WindowInsetsCompat(windowInsets);
    }

    static {
        WindowInsetsProvider windowInsetsProvider;
        INSTANCE = windowInsetsProvider = new WindowInsetsProvider();
    }
}
