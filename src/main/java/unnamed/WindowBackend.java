package unnamed;

import android.content.Context;

import java.util.concurrent.Executor;

/** A window backend: sends a context's window layout (DisplayFeaturesInfo) to its listeners. */
public interface WindowBackend {
    void addListener(Context context, Executor executor, LayoutListener listener);

    void removeListener(LayoutListener listener);
}
