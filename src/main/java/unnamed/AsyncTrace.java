/*
 * Static wrappers over Android's async trace sections, matched by name and cookie, plus a check
 * for whether tracing is on.
 */
package unnamed;

import android.os.Trace;

public abstract class AsyncTrace {
    public static void beginAsync(String name, int cookie) {
        Trace.beginAsyncSection(name, cookie);
    }

    public static void endAsync(String name, int cookie) {
        Trace.endAsyncSection(name, cookie);
    }

    public static boolean isTracing() {
        return Trace.isEnabled();
    }
}
