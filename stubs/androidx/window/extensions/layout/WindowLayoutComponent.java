package androidx.window.extensions.layout;

// Stand-in for androidx.window.extensions.layout.WindowLayoutComponent, part of the device's OEM
// window-extensions library (outside code, not served). The device implements it; it tells
// subscribed consumers the window layout of an activity. WindowLayoutTracker (through
// ConsumerAdapter) calls these two methods by reflection.

import android.app.Activity;

import java.util.function.Consumer;

public interface WindowLayoutComponent {
    void addWindowLayoutInfoListener(Activity activity, Consumer<WindowLayoutInfo> consumer);

    void removeWindowLayoutInfoListener(Consumer<WindowLayoutInfo> consumer);
}
