package unnamed;

import android.content.Context;

import androidx.profileinstaller.ProfileInstaller;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ContextCodec {
    private ContextCodec() {
    }

    /**
     * The JSON form of a value: null becomes JSONObject.NULL, a Map a JSONObject, a Collection or
     * an array a JSONArray (wrapping their contents), while numbers, booleans, characters and
     * strings stay as they are. Other java.* objects become their toString; anything else null.
     */
    public static Object wrap(Object value) {
        return org.json.JSONObject.wrap(value);
    }

    /**
     * The diagnostics a profile write reports to when no one listens: results go to
     * ProfileInstallerCodec.onStatus and the compressed-profile diagnostic to onReady, of variant
     * 22, which logs nothing.
     */
    public static final ProfileInstaller.DiagnosticsCallback defaultDiagnostics = new ProfileInstaller.DiagnosticsCallback() {
        private final ProfileInstallerCodec codec = new ProfileInstallerCodec(22);

        @Override
        public void onDiagnosticReceived(int code, Object data) {
            if (code == ProfileInstaller.DIAGNOSTIC_PROFILE_IS_COMPRESSED) {
                this.codec.onReady();
            }
        }

        @Override
        public void onResultReceived(int code, Object data) {
            this.codec.onStatus(code, data);
        }
    };

    /**
     * The one app-state store factory. "sandbox" and "production" each have their own file, key and
     * label, and hold up to 2 MiB, the limit writeAppState checks; any other namespace fails with
     * INVALID_APP_STATE_NAMESPACE.
     */
    public static AppStateStore appStateStore(Context context, String namespace) {
        if (!"sandbox".equals(namespace) && !"production".equals(namespace)) {
            throw new RequestException("INVALID_APP_STATE_NAMESPACE", "The application state namespace is unsupported.");
        }
        return new AppStateStore(context, "driver_app_state." + namespace + ".v1.enc", "tallevan.driver.app-state." + namespace + ".v1", "app-state-v1/" + namespace, 2_097_152);
    }

    /**
     * Refuses app state that holds credentials. Every key of every object, at any depth inside
     * objects and arrays, is lower-cased and stripped of everything but letters and digits
     * ("access_token" gives "accesstoken"); a key then found in names fails with
     * APP_STATE_SENSITIVE. depth counts the nesting, and beyond 64 levels the state fails with
     * APP_STATE_TOO_DEEP.
     */
    public static void rejectSensitiveKeys(Set names, Object tree, int depth) {
        if (depth > 64) {
            throw new RequestException("APP_STATE_TOO_DEEP", "Application metadata is nested too deeply.");
        }
        if (tree instanceof JSONObject) {
            JSONObject object = (JSONObject) tree;
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (names.contains(key.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", ""))) {
                    throw new RequestException("APP_STATE_SENSITIVE", "Application metadata must not contain credentials.");
                }
                rejectSensitiveKeys(names, object.opt(key), depth + 1);
            }
        } else if (tree instanceof JSONArray) {
            JSONArray array = (JSONArray) tree;
            for (int index = 0; index < array.length(); index++) {
                rejectSensitiveKeys(names, array.opt(index), depth + 1);
            }
        }
    }

    /**
     * Reads the ten LocationContext fields from the map and ignores other keys, so a context may
     * sit at the top level of a call's arguments. The ids must match the session id pattern, the
     * epochs be whole numbers from 1 and the versions from 0 (up to 2^53 - 1, stored as Long);
     * anything else fails with INVALID_CONTEXT.
     */
    public static LocationContext parseLocationContext(Map map) {
        LinkedHashMap values = new LinkedHashMap();
        for (String key : LocationContext.KEYS) {
            Object value = map.get(key);
            boolean number = key.endsWith("Epoch") || key.endsWith("Version");
            boolean valid = number
                    ? (value instanceof Integer || value instanceof Long) && ((Number) value).longValue() >= (key.endsWith("Epoch") ? 1L : 0L) && ((Number) value).longValue() <= 9007199254740991L
                    : value instanceof String && CredentialSessionStore.idPattern.matches((String) value);
            if (!valid) {
                throw new RequestException("INVALID_CONTEXT", "A complete tracking context is required.");
            }
            values.put(key, number ? Long.valueOf(((Number) value).longValue()) : value);
        }
        return new LocationContext(values);
    }
}
