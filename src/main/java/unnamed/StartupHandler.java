package unnamed;

import android.content.Context;

public final class StartupHandler implements Handler2 {
   @Override
   public final void onInitialize(Callback2 consumer) {
   }

   @Override
   public final void onStart(Context activity, Context2 windowMetrics, Callback2 rawConsumer) {
      // Always reports an empty feature list; onInitialize does nothing.
      rawConsumer.accept(new DisplayFeaturesInfo(Empty.INSTANCE));
   }
}
