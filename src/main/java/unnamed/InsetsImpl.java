package unnamed;

import android.view.WindowInsets;

/**
 * The platform-specific side of a gl insets wrapper.
 */
public abstract class InsetsImpl {
    public final gl compat;
    public final WindowInsets platformInsets;

    public InsetsImpl(gl compat, WindowInsets platformInsets) {
        this.compat = compat;
        this.platformInsets = platformInsets;
    }

    /**
     * Whether the insets of the given type bits (see WindowInsetsType) are visible.
     */
    public abstract boolean isVisible(int type);
}
