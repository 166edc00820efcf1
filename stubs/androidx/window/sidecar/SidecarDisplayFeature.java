package androidx.window.sidecar;

// Stand-in for androidx.window.sidecar.SidecarDisplayFeature of the device's OEM sidecar library
// (outside code, not served): one display feature, its type (1 fold, 2 hinge) and its bounds.

import android.graphics.Rect;

public final class SidecarDisplayFeature {
    public static final int TYPE_FOLD = 1;
    public static final int TYPE_HINGE = 2;

    private int type;
    private Rect rect = new Rect();

    public int getType() {
        return this.type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public Rect getRect() {
        return this.rect;
    }

    public void setRect(Rect rect) {
        this.rect = rect;
    }
}
