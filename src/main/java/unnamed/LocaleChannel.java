package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The "flutter/localization" channel, JSON-coded. setLocale is sent on methodChannel; the Dart
 * side's "Localization.getStringResource" calls ({"key", optional "locale"}) are answered by
 * messageHandler.
 */
public final class LocaleChannel implements CallHandler {
    public final MethodChannel methodChannel;
    public ResourceHandler messageHandler;

    public LocaleChannel(BinaryMessenger messenger) {
        // Every ProfileInstallerCodec instance encodes JSON the same way.
        this.methodChannel = new MethodChannel(messenger, "flutter/localization", ProfileInstallerCodec.CODE_0);
        this.methodChannel.setMethodCallHandler(this);
    }

    @Override
    public void onStateChanged(ChannelHolder call, MethodResult result) {
        ResourceHandler handler = this.messageHandler;
        if (handler == null || !"Localization.getStringResource".equals(call.method)) {
            result.notImplemented();
            return;
        }
        try {
            JSONObject arguments = (JSONObject) call.arguments;
            String key = arguments.getString("key");
            String locale = arguments.has("locale") ? arguments.getString("locale") : null;
            result.success(handler.getStringResource(key, locale));
        } catch (JSONException e) {
            result.error(null, "error", e.getMessage());
        }
    }
}
