/*
 * Static helpers that set a surface's layer to 1000 in a transaction and create new WindowInsets
 * builders.
 */
package unnamed;

import android.view.SurfaceControl;
import android.view.WindowInsets;

public abstract class WindowHelper {

  public static void setSurfaceLayer(SurfaceControl.Transaction t, SurfaceControl sc) {
    t.setLayer(sc, 1000);
  }

  public static android.view.WindowInsets.Builder createInsetsBuilder() {
    return new android.view.WindowInsets.Builder();
  }
}
