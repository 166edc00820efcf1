/*
 * Reports whether the system display-inversion accessibility option is on by reading it as a
 * secure setting.
 */
package unnamed;

import android.content.ContentResolver;
import android.provider.Settings;

public final class DisplayInversionProbe extends BooleanSettingProbe {
    public final io.flutter.view.b view;
    public final String settingKey;

    public DisplayInversionProbe(io.flutter.view.b view) {
        super(view, 2);
        this.view = view;
        this.settingKey = "accessibility_display_inversion_enabled";
    }

    @Override
    public final boolean isEnabled() {
        try {
            ContentResolver contentResolver = view.f;
            // Only the value 1 counts as on; other values and a missing setting give false.
            if (Settings.Secure.getInt(contentResolver, settingKey) == 1) {
                return true;
            }
        } catch (Settings.SettingNotFoundException unused) {
        }
        return false;
    }
}
