package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.json.JSONObject;

/**
 * Guards of the driver API calls. The app has one API origin, which configureApiOrigin stores and
 * every request and scope is checked against, and one recorded server-tracking context. Both are
 * kept in the app's private preferences.
 */
public final class ErrorGuard {
    private static final String PREFERENCES = "tallevan_driver_server";

    private ErrorGuard() {
    }

    private static SharedPreferences preferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Stores the origin of the driver API. It must pass the apiOrigin rules of a session scope (a
     * bare https origin), which the scope validator checks with placeholder ids. A null origin
     * keeps the stored one.
     */
    public static void configureApiOrigin(Context context, Object apiOrigin) {
        if (apiOrigin == null) {
            return;
        }
        ProfileInstallerCodec.sanitizeOptions(MapBuilders.linkedMapOf(new KeyValue("apiOrigin", apiOrigin), new KeyValue("identityId", "origin"), new KeyValue("installationId", "origin")), false);
        preferences(context).edit().putString("apiOrigin", (String) apiOrigin).commit();
    }

    /** Returns the configured origin; without one, the app's own origin. */
    public static String verify(Context context) {
        return preferences(context).getString("apiOrigin", "https://driver-api.example");
    }

    /** A scope's apiOrigin must be the configured origin. */
    public static void checkApiOrigin(Context context, Object apiOrigin) {
        if (!verify(context).equals(apiOrigin)) {
            throw new RequestException("API_ORIGIN_MISMATCH", "The scope belongs to another API origin.");
        }
    }

    /** Records the context a server-tracking start was authorized for. */
    public static void recordServerContext(Context context, LocationContext locationContext) {
        preferences(context).edit().putString("serverContext", locationContext.serialized).commit();
    }

    /**
     * The workspace scope a server-tracking start runs for: the session's workspace, which must be
     * the workspace of the recorded context.
     */
    public static ServerStart buildServerCredentials(Context context, LocationContext locationContext) {
        if (!Objects.equals(preferences(context).getString("serverContext", null), locationContext.serialized)) {
            throw new RequestException("INVALID_CONTEXT", "The server tracking context was not authorized.");
        }
        Object scope = new CredentialSessionStore(context).sessionMap().get("workspaceScope");
        if (!(scope instanceof Map)) {
            throw new RequestException("SESSION_SCOPE_MISMATCH", "No workspace is active.");
        }
        Map fields = locationContext.toMap();
        for (String key : Arrays.asList("companyId", "membershipId", "installationId", "workspaceEpoch", "deviceEpoch")) {
            if (!Objects.equals(((Map) scope).get(key), fields.get(key))) {
                scopeMismatch();
            }
        }
        return resolveServerStart(context, (Map) scope);
    }

    /**
     * The canonical workspace scope of a configuration: seven keys with Long epochs, so scopes
     * compare equal after a JSON round trip. It accepts its own output.
     */
    public static ServerStart resolveServerStart(Context context, Map configuration) {
        checkApiOrigin(context, configuration.get("apiOrigin"));
        return new ServerStart(ProfileInstallerCodec.sanitizeOptions(configuration, true));
    }

    /** Compares two identity scopes, or two workspace scopes, in their canonical form. */
    public static boolean sameScope(Map first, Map second) {
        boolean workspace = !CredentialSessionStore.configKeys.equals(first.keySet());
        return ProfileInstallerCodec.sanitizeOptions(first, workspace).equals(ProfileInstallerCodec.sanitizeOptions(second, workspace));
    }

    public static void scopeMismatch() {
        throw new RequestException("SESSION_SCOPE_MISMATCH", "The credential scope does not match the workspace.");
    }

    /** The object's keys must be exactly the given set. */
    public static void requireKeys(JSONObject json, Set keys) {
        if (!ListJoiner.toSet(Sequences.asSequence(json.keys())).equals(keys)) {
            fail();
        }
    }

    public static void fail() {
        ThrowHelper.throwIllegalArgument("Failed requirement.");
    }
}
