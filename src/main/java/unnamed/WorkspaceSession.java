package unnamed;

import java.util.Map;

/** The workspace credentials of one session revision; expiresAt is in epoch milliseconds. */
public final class WorkspaceSession {
    public final String token;
    public final long expiresAt;
    public final Map scope;
    public final long revision;

    public WorkspaceSession(String token, long expiresAt, Map scope, long revision) {
        this.token = token;
        this.expiresAt = expiresAt;
        this.scope = scope;
        this.revision = revision;
    }
}
