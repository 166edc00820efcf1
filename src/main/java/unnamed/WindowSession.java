package unnamed;

import android.content.Context;

import androidx.window.extensions.layout.WindowLayoutInfo;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The listeners of one context's window layout. A listener gets the last layout when it joins,
 * then every new one. listeners and last are guarded by lock.
 */
public final class WindowSession {
    public final Context context;
    public final ReentrantLock lock;
    public final Set listeners;
    public DisplayFeaturesInfo last;

    public WindowSession(Context context) {
        this.context = context;
        this.lock = new ReentrantLock();
        this.listeners = new LinkedHashSet();
    }

    /** Takes a layout from the device's window extensions and sends it to every listener. */
    public final void accept(WindowLayoutInfo info) {
        this.lock.lock();
        try {
            this.last = new DisplayFeaturesInfo(new ArrayList(info.getDisplayFeatures()));
            for (Object listener : this.listeners) {
                ((LayoutListener) listener).accept(this.last);
            }
        } finally {
            this.lock.unlock();
        }
    }

    public final void addListener(LayoutListener listener) {
        this.lock.lock();
        try {
            if (this.last != null) {
                listener.accept(this.last);
            }
            this.listeners.add(listener);
        } finally {
            this.lock.unlock();
        }
    }
}
