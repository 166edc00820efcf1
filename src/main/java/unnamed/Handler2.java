package unnamed;

import android.content.Context;

import java.util.concurrent.Executor;

/** A window backend: sends a context's window layout (DisplayFeaturesInfo) to its listeners. */
public interface Handler2 {
    void addListener(Context context, Executor executor, Callback2 listener);

    void removeListener(Callback2 listener);
}
