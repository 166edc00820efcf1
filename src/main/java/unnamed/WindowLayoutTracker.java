/*
 * Keeps one WindowSession per Context and fans window layout updates out to the listeners added
 * for that context. All three maps are read and written under the tracker's lock, while each
 * session's own lock guards its listener set. The first listener for an Activity subscribes the
 * session's accept method through the consumer adapter; a non-Activity context instead gets an
 * empty WindowLayoutInfo at once. Removing a context's last listener drops its session and invokes
 * the stored registration record.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;

import androidx.window.extensions.layout.WindowLayoutComponent;
import androidx.window.extensions.layout.WindowLayoutInfo;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.locks.ReentrantLock;

public final class WindowLayoutTracker implements WindowBackend {
    public final WindowLayoutComponent component;
    public final ConsumerAdapter consumerAdapter;
    public final ReentrantLock lock;
    /**
     * Maps each context to its WindowSession, with at most one session per context.
     */
    public final LinkedHashMap sessionsByContext;
    /**
     * Maps each listener to the context it was added with, which is how removeListener finds the
     * session.
     */
    public final LinkedHashMap contextsByListener;
    /**
     * Maps a session to the CallbackRecord returned when it subscribed; only Activity sessions
     * have an entry.
     */
    public final LinkedHashMap registrations;

    public WindowLayoutTracker(WindowLayoutComponent component, ConsumerAdapter consumerAdapter) {
        this.component = component;
        this.consumerAdapter = consumerAdapter;
        this.lock = new ReentrantLock();
        this.sessionsByContext = new LinkedHashMap();
        this.contextsByListener = new LinkedHashMap();
        this.registrations = new LinkedHashMap();
    }

    @Override
    public final void removeListener(LayoutListener listener) {
        try {
            LinkedHashMap listenerContexts = this.contextsByListener;
            LinkedHashMap sessionMap = this.sessionsByContext;
            ReentrantLock reentrantLock = this.lock;
            reentrantLock.lock();
            try {
                Context context = (Context) listenerContexts.get(listener);
                // An unknown listener, or one whose session is already gone, is ignored.
                if (context == null) {
                    return;
                }
                WindowSession session = (WindowSession) sessionMap.get(context);
                if (session == null) {
                    return;
                }
                Set listeners = session.listeners;
                ReentrantLock sessionLock = session.lock;
                sessionLock.lock();
                try {
                    listeners.remove(listener);
                } finally {
                    sessionLock.unlock();
                }
                listenerContexts.remove(listener);
                // Session cleanup happens only when the last listener leaves; other listeners of
                // the same context keep the session and its registration.
                if (listeners.isEmpty()) {
                    sessionMap.remove(context);
                    CallbackRecord registration = (CallbackRecord) this.registrations.remove(session);
                    if (registration != null) {
                        // Reflectively calls the recorded method on its target with its argument;
                        // any exception propagates through rethrow after the lock is released.
                        registration.method.invoke(registration.target, registration.argument);
                    }
                }
            } finally {
                reentrantLock.unlock();
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    @Override
    public final void addListener(Context context, Executor executor, LayoutListener listener) {
        try {
            ReentrantLock reentrantLock = this.lock;
            reentrantLock.lock();
            try {
                WindowSession session = (WindowSession) this.sessionsByContext.get(context);
                // Stays null when no session exists yet, which selects the creation branch below.
                Object unit;
                if (session != null) {
                    session.addListener(listener);
                    this.contextsByListener.put(listener, context);
                    unit = UnitResult.INSTANCE;
                } else {
                    unit = null;
                }
                if (unit == null) {
                    WindowSession windowSession = new WindowSession(context);
                    this.sessionsByContext.put(context, windowSession);
                    this.contextsByListener.put(listener, context);
                    windowSession.addListener(listener);
                    // Only Activity contexts subscribe to the component; the FunctionAdapter
                    // routes each WindowLayoutInfo to this session's accept method.
                    if (context instanceof Activity) {
                        CallbackRecord registration = this.consumerAdapter.addConsumer(
                            this.component,
                            new ClassReference(WindowLayoutInfo.class),
                            (Activity) context,
                            new FunctionAdapter(1, windowSession, WindowSession.class, "accept", "accept(Landroidx/window/extensions/layout/WindowLayoutInfo;)V", 0, 0)
                        );
                        // Stored so that removeListener can invoke it when the last listener
                        // leaves.
                        this.registrations.put(windowSession, registration);
                    } else {
                        // A non-Activity context gets no subscription, only one layout with an
                        // empty feature list delivered immediately.
                        windowSession.accept(new WindowLayoutInfo(Collections.emptyList()));
                    }
                }
            } finally {
                reentrantLock.unlock();
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is unchecked and wraps nothing; the return type lets callers write throw
        // rethrow(x).
        throw (T) thrown;
    }
}
