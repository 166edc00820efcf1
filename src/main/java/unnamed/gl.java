package unnamed;

import android.view.WindowInsets;

/**
 * Wraps platform WindowInsets. It uses the API 30 implementation, as its callers need API 30.
 */
public final class gl {
    public final InsetsImpl impl;

    public gl(WindowInsets insets) {
        this.impl = new WindowInsetsConsumed(this, insets);
    }

    public static gl a(WindowInsets insets) {
        insets.getClass();
        return new gl(insets);
    }

    public boolean isVisible(int type) {
        return this.impl.isVisible(type);
    }
}
