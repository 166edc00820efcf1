package unnamed;

/**
 * Reads one system accessibility setting. feature is the accessibility-feature bit reported for it
 * while it is enabled.
 */
public abstract class BooleanSettingProbe {
    public final io.flutter.view.b bridge;
    public final int feature;

    public BooleanSettingProbe(io.flutter.view.b bridge, int feature) {
        this.bridge = bridge;
        this.feature = feature;
    }

    public abstract boolean isEnabled();
}
