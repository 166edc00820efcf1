package androidx.window.extensions.layout;

// Stand-in for androidx.window.extensions.layout.WindowLayoutInfo of the device's OEM
// window-extensions library (outside code, not served): the display features (folds, hinges) of
// a window, as the device reports them.

import java.util.Collections;
import java.util.List;

public class WindowLayoutInfo {
    private final List displayFeatures;

    public WindowLayoutInfo(List displayFeatures) {
        this.displayFeatures = Collections.unmodifiableList(displayFeatures);
    }

    public List getDisplayFeatures() {
        return this.displayFeatures;
    }

    @Override
    public String toString() {
        return "WindowLayoutInfo{ DisplayFeatures" + this.displayFeatures + " }";
    }
}
