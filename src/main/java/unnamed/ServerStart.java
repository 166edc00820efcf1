package unnamed;

import java.util.Map;

/** The canonical workspace scope (seven keys, Long epochs) a server worker runs for. */
public final class ServerStart {
    public final Map workspaceScope;

    public ServerStart(Map workspaceScope) {
        this.workspaceScope = workspaceScope;
    }
}
