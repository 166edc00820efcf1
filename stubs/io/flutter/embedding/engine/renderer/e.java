/*
 * Stand-in for the Flutter engine's renderer (outside code, an obfuscated name of the embedding):
 * only the JNI bridge it renders through, field a.
 */
package io.flutter.embedding.engine.renderer;

import io.flutter.embedding.engine.FlutterJNI;

public class e {
    public final FlutterJNI a;

    public e(FlutterJNI a) {
        this.a = a;
    }
}
