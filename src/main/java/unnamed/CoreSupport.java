package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

/** Reads back what the bridge hands the location service. */
public final class CoreSupport {
    private CoreSupport() {
    }

    /** The context from its serialized form; malformed JSON throws JSONException. */
    public static LocationContext decodeContext(String serialized) throws JSONException {
        return ContextCodec.parseLocationContext(ProfileInstallerCodec.jsonToMap(new JSONObject(serialized)));
    }
}
