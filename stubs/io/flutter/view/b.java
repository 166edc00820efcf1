/*
 * Stand-in for the Flutter engine's accessibility bridge (outside code, an obfuscated name of the
 * embedding): only the content resolver it reads accessibility settings through, field f.
 */
package io.flutter.view;

import android.content.ContentResolver;

public class b {
    public final ContentResolver f;

    public b(ContentResolver f) {
        this.f = f;
    }
}
