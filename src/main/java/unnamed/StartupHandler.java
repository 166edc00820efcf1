/*
 * A window backend that answers each listener registration at once, on the calling thread, without
 * using the given executor.
 */
package unnamed;

import android.content.Context;

import java.util.Collections;
import java.util.concurrent.Executor;

public final class StartupHandler implements WindowBackend {
   @Override
   public final void removeListener(LayoutListener consumer) {
   }

   @Override
   public final void addListener(Context activity, Executor windowMetrics, LayoutListener rawConsumer) {
      // Always reports an empty feature list; removeListener does nothing.
      rawConsumer.accept(new DisplayFeaturesInfo(Collections.emptyList()));
   }
}
