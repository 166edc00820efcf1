package unnamed;

import android.view.WindowInsets;

/**
 * The platform-specific side of a WindowInsetsCompat wrapper.
 */
public abstract class InsetsImpl {
    public final WindowInsetsCompat compat;
    public final WindowInsets platformInsets;

    public InsetsImpl(WindowInsetsCompat compat, WindowInsets platformInsets) {
        this.compat = compat;
        this.platformInsets = platformInsets;
    }

    /**
     * Whether the insets of the given type bits (see WindowInsetsType) are visible.
     */
    public abstract boolean isVisible(int type);
}
