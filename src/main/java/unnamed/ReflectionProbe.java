/*
 * Runs one of two checks chosen by kind. A nonzero kind packs an AppVersion into one BigInteger.
 * Kind 0 checks by reflection, through the adapter's class loader, that a window extensions
 * provider class exposes a public getWindowExtensions method returning the expected type.
 */
package unnamed;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigInteger;

public final class ReflectionProbe extends ArityLambda implements Action {
    public final int kind;
    public final Object capture;

    public ReflectionProbe(int which, Object value) {
        super(0);
        kind = which;
        capture = value;
    }

    @Override
    public final Object run() {
        try {
            // capture is cast by kind, so it must be an AppVersion when kind is nonzero and a
            // ConsumerAdapter when kind is 0.
            if (this.kind != 0) {
                AppVersion version = (AppVersion) this.capture;
                // This packs major, minor and patch as major<<64 | minor<<32 | patch. For example,
                // 1, 2, 3 gives 2^64 + 2·2^32 + 3. The ordering holds while minor and patch are
                // non-negative and below 2^32.
                return BigInteger.valueOf(version.major).shiftLeft(32).or(BigInteger.valueOf(version.minor)).shiftLeft(32).or(BigInteger.valueOf(version.patch));
            }
            ConsumerAdapter adapter = (ConsumerAdapter) this.capture;
            // A missing class or method throws here, and sneakyThrow rethrows it unchanged instead
            // of returning false.
            Class<?> providerClass = adapter.loader.loadClass("androidx.window.extensions.WindowExtensionsProvider");
            Method method = providerClass.getDeclaredMethod("getWindowExtensions", new Class[0]);
            Class<?> extensionsClass = adapter.loader.loadClass("androidx.window.extensions.WindowExtensions");
            // The return type must equal the loaded WindowExtensions class exactly, so a subtype
            // or a class from another loader gives false.
            return method.getReturnType().equals(extensionsClass) && Modifier.isPublic(method.getModifiers());
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
