/*
 * An insets implementation that answers visibility queries by converting the library type mask to
 * the platform mask and asking the wrapped WindowInsets.
 */
package unnamed;

import android.view.WindowInsets;

public final class WindowInsetsConsumed extends InsetsImpl {
   public static final int NONE;

   static {
      NONE = 0;
      WindowInsetsCompat.toWindowInsetsCompat(WindowInsets.CONSUMED);
   }

   public WindowInsetsConsumed(WindowInsetsCompat compat, WindowInsets insets) {
      super(compat, insets);
   }

   @Override
   public boolean isVisible(int type) {
      return this.platformInsets.isVisible(WindowInsetsType.toPlatformType(type));
   }
}
