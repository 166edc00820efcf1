/*
 * The device's window-layout component (a stand-in for the OEM window extensions,
 * androidx.window.extensions.layout, not served): it keeps the consumers of each activity and
 * sends them that activity's window layout, the current one when they subscribe (none reported
 * yet: no display features), then each one the device reports, as when it is folded or unfolded.
 */
package device;

import android.app.Activity;
import androidx.window.extensions.layout.WindowLayoutComponent;
import androidx.window.extensions.layout.WindowLayoutInfo;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public final class WindowLayoutDevice implements WindowLayoutComponent {
    final Map<Activity, List<Consumer<WindowLayoutInfo>>> consumers = new HashMap<>();
    final Map<Activity, WindowLayoutInfo> layouts = new HashMap<>();

    @Override
    public synchronized void addWindowLayoutInfoListener(Activity activity, Consumer<WindowLayoutInfo> consumer) {
        this.consumers.computeIfAbsent(activity, key -> new ArrayList<>()).add(consumer);
        consumer.accept(this.layouts.getOrDefault(activity, new WindowLayoutInfo(List.of())));
    }

    @Override
    public synchronized void removeWindowLayoutInfoListener(Consumer<WindowLayoutInfo> consumer) {
        for (List<Consumer<WindowLayoutInfo>> list : this.consumers.values()) {
            list.remove(consumer);
        }
    }

    /** The device reports features (its folds and hinges) as activity's new window layout. */
    public synchronized void report(Activity activity, List<?> features) {
        WindowLayoutInfo info = new WindowLayoutInfo(features);
        this.layouts.put(activity, info);
        for (Consumer<WindowLayoutInfo> consumer : new ArrayList<>(this.consumers.getOrDefault(activity, List.of()))) {
            consumer.accept(info);
        }
    }
}
