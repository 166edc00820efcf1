package unnamed;

import java.util.Arrays;

/**
 * Reports system-chrome changes to Dart on the JSON-coded "flutter/platform" channel.
 */
public final class SystemUiController {
    public final MethodChannel channel;

    public SystemUiController(BinaryMessenger messenger) {
        // Every ProfileInstallerCodec instance encodes JSON the same way.
        this.channel = new MethodChannel(messenger, "flutter/platform", ProfileInstallerCodec.CODE_0);
    }

    public void systemChromeChanged(boolean overlaysVisible) {
        this.channel.invokeMethod("SystemChrome.systemUIChange", Arrays.asList(overlaysVisible), null);
    }
}
