package unnamed;

import android.content.Context;
import android.content.res.Configuration;
import android.text.format.DateFormat;
import android.view.View;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The Flutter view. notifyChanged sends the user settings to Dart on the JSON-coded
 * "flutter/settings" channel of the engine it is attached to (pendingChange, null while detached).
 */
public class ChangeSource extends View {
    public EngineHandle pendingChange;

    public ChangeSource(Context context) {
        super(context);
    }

    public void notifyChanged() {
        Configuration config = getResources().getConfiguration();
        Map settings = new LinkedHashMap();
        settings.put("textScaleFactor", config.fontScale);
        settings.put("alwaysUse24HourFormat", DateFormat.is24HourFormat(getContext()));
        boolean dark = (config.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        settings.put("platformBrightness", dark ? "dark" : "light");
        this.pendingChange.executor.messenger.send("flutter/settings", JsonMessageCodec.INSTANCE.encode(settings), null);
    }
}
