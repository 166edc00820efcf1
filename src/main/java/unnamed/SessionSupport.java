package unnamed;

import android.content.Context;

import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;

/**
 * The session and server-reply reads of the tracking worker. The require* methods type JSON
 * strictly and fail with "Failed requirement.", which the worker reports as an invalid server
 * response.
 */
public final class SessionSupport {
    private SessionSupport() {
    }

    /**
     * The workspace credentials, when the session's workspace is still the given one. Another
     * workspace fails with SESSION_SCOPE_MISMATCH.
     */
    public static WorkspaceSession load(Context context, Map workspace) {
        CredentialSessionStore store = new CredentialSessionStore(context);
        Map session = store.sessionMap();
        if (!Objects.equals(session.get("workspaceScope"), ProfileInstallerCodec.sanitizeOptions(workspace, true))) {
            throw new RequestException("SESSION_SCOPE_MISMATCH", "The tracked workspace is no longer active.");
        }
        long revision = ((Number) session.get("revision")).longValue();
        Map credentials = DriverSupport.buildScopeCredentials(session, store, revision, "workspace");
        return new WorkspaceSession((String) credentials.get("accessToken"), ((Number) credentials.get("accessExpiresAtEpochMs")).longValue(), ProfileInstallerCodec.requireMap(credentials.get("scope")), revision);
    }

    /** Only a JSON integer within int range passes. */
    public static int requireInt(JSONObject json, String key) {
        Object value = json.opt(key);
        if (!(value instanceof Integer)) {
            ErrorGuard.fail();
            throw null;
        }
        return (Integer) value;
    }

    public static long requireLong(JSONObject json, String key) {
        Object value = json.opt(key);
        if (!(value instanceof Integer) && !(value instanceof Long)) {
            ErrorGuard.fail();
            throw null;
        }
        return ((Number) value).longValue();
    }

    /** A nonblank string. */
    public static String requireString(JSONObject json, String key) {
        Object value = json.opt(key);
        if (!(value instanceof String) || HeaderParser.isBlank((String) value)) {
            ErrorGuard.fail();
            throw null;
        }
        return (String) value;
    }
}
