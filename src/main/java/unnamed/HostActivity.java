package unnamed;

import android.app.Activity;

/**
 * The activity that hosts the Flutter view. The bridge keeps it for preferences, permissions,
 * activity results and URI grants; AppContext adds the engine.
 */
public class HostActivity extends Activity {
}
