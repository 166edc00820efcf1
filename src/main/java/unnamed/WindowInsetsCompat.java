package unnamed;

import android.view.WindowInsets;

/**
 * Wraps platform WindowInsets. It uses the API 30 implementation, as its callers need API 30.
 */
public final class WindowInsetsCompat {
    public final InsetsImpl impl;

    public WindowInsetsCompat(WindowInsets insets) {
        this.impl = new WindowInsetsConsumed(this, insets);
    }

    public static WindowInsetsCompat toWindowInsetsCompat(WindowInsets insets) {
        insets.getClass();
        return new WindowInsetsCompat(insets);
    }

    public boolean isVisible(int type) {
        return this.impl.isVisible(type);
    }
}
