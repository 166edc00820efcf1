package unnamed;

import android.os.Bundle;

import io.flutter.embedding.engine.FlutterJNI;

/**
 * The Flutter host activity. onCreate creates the engine and hands it to configureFlutterEngine,
 * where a subclass registers its channels; onDestroy detaches the engine, after which messages
 * from the Dart side get empty replies.
 */
public class AppContext extends HostActivity {
    /**
     * Set from onCreate until onDestroy.
     */
    public EngineHandle engine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.engine = new EngineHandle(new FlutterJNI());
        configureFlutterEngine(this.engine);
    }

    /**
     * Called once from onCreate with the new engine. The base registers nothing.
     */
    public void configureFlutterEngine(EngineHandle engine) {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EngineHandle engine = this.engine;
        if (engine != null) {
            engine.destroy();
            this.engine = null;
        }
    }
}
