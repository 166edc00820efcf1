/*
 * Holds mutable engine settings: an action, a list of items and a surface, with enabled on and
 * authorization fetching off by default.
 */
package unnamed;

import android.content.Context;

import java.util.List;

public final class EngineConfig {
    public String action;
    public final Context context;
    public List items;
    public EngineSurface surface;
    public boolean enabled = true;
    public boolean authorizationFetching = false;

    public EngineConfig(AppContext appContext) {
        this.context = appContext;
    }
}
