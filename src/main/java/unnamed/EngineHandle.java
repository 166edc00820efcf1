package unnamed;

import io.flutter.embedding.engine.FlutterJNI;

/**
 * A running engine: the JNI bridge and the Dart executor, whose messenger carries the platform
 * channels.
 */
public final class EngineHandle {
    public final FlutterJNI flutterJni;
    public final DartExecutor executor;

    public EngineHandle(FlutterJNI flutterJni) {
        this.flutterJni = flutterJni;
        this.executor = new DartExecutor(flutterJni);
    }

    /**
     * Detaches the messenger from the JNI bridge. Registered handlers receive nothing afterwards.
     */
    public void destroy() {
        this.flutterJni.setPlatformMessageHandler(null);
    }
}
