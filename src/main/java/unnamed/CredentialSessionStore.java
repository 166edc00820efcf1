/*
 * Keeps one encrypted JSON snapshot of identity and workspace credential bundles, versioned by a
 * revision counter that starts at 0 when nothing is stored. Each public operation takes the shared
 * lock, reloads and validates the snapshot, and checks the caller's expectedRevision before
 * reading, replacing or acting on it. This gives optimistic concurrency: a caller holding a stale
 * revision gets SESSION_REVISION_CONFLICT instead of overwriting newer data. Scope comparisons
 * detect whether the requested identity or workspace is still the active one.
 */
package unnamed;

import android.content.Context;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public final class CredentialSessionStore {
    /**
     * Static, so every instance in the process serialises on the same monitor.
     */
    public static final Object lock = new Object();
    public static final Set configKeys = DriverSupport.setOf(new String[]{"apiOrigin", "identityId", "installationId"});
    /**
     * Built from configKeys first and then the four session-only keys, so iteration keeps that
     * combined order.
     */
    public static final LinkedHashSet sessionKeys;
    public static final PatternMatcher idPattern;
    public final AppStateStore vault;

    static {
        String[] elements = {"companyId", "membershipId", "workspaceEpoch", "deviceEpoch"};
        Set keys = DriverSupport.setOf(elements);
        LinkedHashSet linkedHashSet = new LinkedHashSet(MapBuilders.mapCapacity(configKeys.size() + keys.size()));
        linkedHashSet.addAll(configKeys);
        linkedHashSet.addAll(keys);
        sessionKeys = linkedHashSet;
        // Accepts 1 to 160 characters: a leading letter or digit followed by up to 159 letters,
        // digits or any of . _ : -.
        idPattern = new PatternMatcher("[A-Za-z0-9][A-Za-z0-9._:-]{0,159}");
    }

    /**
     * The upper bound 9007199254740991 is 2^53 − 1. Passing 0 matches only an empty store, because
     * loadSession reports revision 0 when nothing has been saved.
     */
    public static void checkRevision(RevisionRecord record, Object expectedRevision) {
        if (ProfileInstallerCodec.requireLongInRange(expectedRevision, 0L, 9007199254740991L) != record.revision) {
            ThrowHelper.throwWithCode("SESSION_REVISION_CONFLICT", "The session changed before this operation completed.");
        }
    }

    /**
     * A missing file yields revision 0 with both bundles null. A stored snapshot needs schema
     * exactly 1 and a revision of at least 1. The identity bundle is sanitized with false and the
     * workspace bundle with true. Any exception while parsing or validating is turned into a
     * SESSION_STORAGE_INVALID report.
     */
    public final RevisionRecord loadSession() {
        byte[] read = this.vault.readDecrypted();
        if (read == null) {
            return new RevisionRecord(0L, (Map) null, (Map) null);
        }
        try {
            Map value = ProfileInstallerCodec.jsonToMap(new JSONObject(new String(read, StandardCharsets.UTF_8)));
            ProfileInstallerCodec.checkKeys(value, DriverSupport.setOf(new String[]{"schema", "revision", "identity", "workspace"}));
            if (ProfileInstallerCodec.requireLongInRange(value.get("schema"), 1L, 1L) != 1) {
                ProfileInstallerCodec.throwInvalidArgument();
                throw null;
            }
            long revision = ProfileInstallerCodec.requireLongInRange(value.get("revision"), 1L, 9007199254740991L);
            Object value2 = value.get("identity");
            Map identity = null;
            if (value2 != null) {
                identity = ProfileInstallerCodec.sanitizeCredentials(ProfileInstallerCodec.requireMap(value2), false);
            }
            Map workspace = null;
            Object value3 = value.get("workspace");
            if (value3 != null) {
                workspace = ProfileInstallerCodec.sanitizeCredentials(ProfileInstallerCodec.requireMap(value3), true);
            }
            // A workspace can only exist alongside an identity. Identity without a workspace is
            // allowed.
            if (identity == null && workspace != null) {
                ProfileInstallerCodec.throwInvalidArgument();
                throw null;
            }
            if (identity != null) {
                ProfileInstallerCodec.checkScopesMatch((LinkedHashMap) identity, (LinkedHashMap) workspace);
            }
            return new RevisionRecord(revision, identity, workspace);
        } catch (Exception e) {
            ThrowHelper.throwWithCode("SESSION_STORAGE_INVALID", "The saved credential snapshot could not be validated.");
            return null;
        }
    }

    public final Map sessionMap() {
        synchronized (lock) {
            return loadSession().toScopeMap();
        }
    }

    /**
     * Does not lock, so callers must already hold lock. Absent bundles are written as
     * JSONObject.NULL, so the stored JSON always carries all four keys.
     */
    public final void saveSession(RevisionRecord record) throws IOException, JSONException, RequestException {
        AppStateStore encryptedFileStore = this.vault;
        JSONObject base = new JSONObject().put("schema", 1).put("revision", record.revision);
        Map identity = record.identity;
        JSONObject withIdentity = base.put("identity", identity != null ? new JSONObject(identity) : JSONObject.NULL);
        Map workspace = record.workspace;
        JSONObject encoded = withIdentity.put("workspace", workspace != null ? new JSONObject(workspace) : JSONObject.NULL);
        String text = encoded.toString();
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        encryptedFileStore.writeBytes(bytes);
    }

    /**
     * Both kind and scope must match the active snapshot. For example, kind "workspace" with a
     * scope that differs from record.workspace's "scope" entry, or with no workspace saved, fails
     * with SESSION_SCOPE_MISMATCH.
     */
    public final Map getScopedCredentials(Map request) {
        try {
            Map map;
            synchronized (lock) {
                ProfileInstallerCodec.checkKeys(request, DriverSupport.setOf(new String[]{"expectedRevision", "kind", "scope"}));
                RevisionRecord record = loadSession();
                checkRevision(record, request.get("expectedRevision"));
                Object value = request.get("kind");
                String kind = value instanceof String ? (String) value : null;
                if (kind == null) {
                    ProfileInstallerCodec.throwInvalidArgument();
                    throw null;
                }
                boolean isWorkspace;
                if (kind.equals("identity")) {
                    isWorkspace = false;
                } else {
                    if (!kind.equals("workspace")) {
                        ProfileInstallerCodec.throwInvalidArgument();
                        throw null;
                    }
                    isWorkspace = true;
                }
                // The same isWorkspace flag that picks the bundle also selects how the requested
                // scope is sanitized, so it is comparable with that bundle's stored scope.
                Map scope = ProfileInstallerCodec.sanitizeOptions(ProfileInstallerCodec.requireMap(request.get("scope")), isWorkspace);
                Map bundle = isWorkspace ? record.workspace : record.identity;
                if (bundle == null || !Objects.equals(bundle.get("scope"), scope)) {
                    throw new RequestException("SESSION_SCOPE_MISMATCH", "The requested credential scope is not active.");
                }
                map = MapBuilders.linkedMapOf(new KeyValue[]{new KeyValue("revision", Long.valueOf(record.revision)), new KeyValue("kind", kind), new KeyValue("credentials", bundle)});
            }
            return map;
        } catch (Throwable thrown) {
            // Rethrows the original exception unchanged, including checked ones such as
            // RequestException, without declaring them.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Replaces the whole snapshot: identity is required, and workspace is cleared when omitted.
     * With a stored revision 4 and expectedRevision 4, the new snapshot is saved as revision 5.
     */
    public final Map updateSession(Map request) throws IOException, JSONException, RequestException {
        Map next;
        synchronized (lock) {
            ProfileInstallerCodec.checkKeys(request, DriverSupport.setOf(new String[]{"expectedRevision", "identity", "workspace"}));
            RevisionRecord record = loadSession();
            checkRevision(record, request.get("expectedRevision"));
            Map identity = ProfileInstallerCodec.sanitizeCredentials(ProfileInstallerCodec.requireMap(request.get("identity")), false);
            Map workspace = null;
            Object value = request.get("workspace");
            if (value != null) {
                workspace = ProfileInstallerCodec.sanitizeCredentials(ProfileInstallerCodec.requireMap(value), true);
            }
            ProfileInstallerCodec.checkScopesMatch((LinkedHashMap) identity, (LinkedHashMap) workspace);
            // Stops before increment so a saved revision never exceeds the bound loadSession
            // enforces, which would make the snapshot unreadable.
            if (record.revision >= 9007199254740991L) {
                throw new RequestException("SESSION_REVISION_EXHAUSTED", "The credential revision limit has been reached.");
            }
            RevisionRecord updated = new RevisionRecord(record.revision + 1, identity, workspace);
            saveSession(updated);
            next = updated.toScopeMap();
        }
        return next;
    }

    /**
     * The target is expected to carry identityScope and workspaceScope entries, such as a map
     * returned earlier by sessionMap or updateSession. Any change in either entry fails the check.
     */
    public final void verifyScope(Map target) throws RequestException {
        synchronized (lock) {
            Map snapshot = loadSession().toScopeMap();
            if (!Objects.equals(snapshot.get("identityScope"), target.get("identityScope")) || !Objects.equals(snapshot.get("workspaceScope"), target.get("workspaceScope"))) {
                throw new RequestException("SESSION_SCOPE_MISMATCH", "The session generation changed during the request.");
            }
        }
    }

    /**
     * The action runs while lock is still held, so no updateSession can change the snapshot
     * between the scope check and the commit. Exceptions from the action reach the caller
     * unchanged.
     */
    public final Object commitWorkspace(long expectedRevision, Map scope, Action action) {
        try {
            Object run;
            synchronized (lock) {
                RevisionRecord record = loadSession();
                checkRevision(record, expectedRevision);
                Map workspace = record.workspace;
                // A missing workspace bundle compares as null against the sanitized requested
                // scope.
                Object object = workspace == null ? null : workspace.get("scope");
                if (!Objects.equals(object, ProfileInstallerCodec.sanitizeOptions(scope, true))) {
                    throw new RequestException("SESSION_SCOPE_MISMATCH", "The workspace changed before the local commit.");
                }
                run = action.run();
            }
            return run;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public CredentialSessionStore(Context context) {
        // Uses the application context so the store does not keep a shorter-lived context such as
        // an Activity alive.
        Context applicationContext = context.getApplicationContext();
        this.vault = new AppStateStore(applicationContext, "driver_session.v1.enc", "tallevan.driver.session.v1", "session-vault-v1", 49152);
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // At each call site T is inferred as an unchecked type, and the RuntimeException return
        // type lets callers write throw sneakyThrow(...) so the compiler sees that the method
        // ends.
        throw (T) thrown;
    }
}
