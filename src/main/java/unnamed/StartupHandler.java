package unnamed;

import android.content.Context;

import java.util.Collections;
import java.util.concurrent.Executor;

public final class StartupHandler implements Handler2 {
   @Override
   public final void removeListener(Callback2 consumer) {
   }

   @Override
   public final void addListener(Context activity, Executor windowMetrics, Callback2 rawConsumer) {
      // Always reports an empty feature list; removeListener does nothing.
      rawConsumer.accept(new DisplayFeaturesInfo(Collections.emptyList()));
   }
}
