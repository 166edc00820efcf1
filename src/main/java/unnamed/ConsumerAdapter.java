package unnamed;

import android.app.Activity;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Subscribes functions to the device's window-layout component by reflection, with the classes
 * that loader finds: the component gets a java.util.function.Consumer proxy that hands each
 * value of the wanted type to the function.
 */
public final class ConsumerAdapter {
    public final ClassLoader loader;

    public ConsumerAdapter(ClassLoader loader) {
        this.loader = loader;
    }

    /**
     * Adds a listener for activity's layouts to component and returns the record that removes it.
     */
    public final CallbackRecord addConsumer(Object component, KClassSource type, Activity activity, UnaryFunction consumer) {
        try {
            Class consumerClass = this.loader.loadClass("java.util.function.Consumer");
            Class componentClass = this.loader.loadClass("androidx.window.extensions.layout.WindowLayoutComponent");
            Class valueClass = type.getJClass();
            Object proxy = Proxy.newProxyInstance(this.loader, new Class[]{consumerClass}, (self, method, args) -> {
                String name = method.getName();
                int count = args == null ? 0 : args.length;
                if (name.equals("accept") && count == 1) {
                    consumer.invoke(valueClass.cast(args[0]));
                    return null;
                }
                if (name.equals("equals") && count == 1) {
                    return self == args[0];
                }
                if (name.equals("hashCode") && count == 0) {
                    return System.identityHashCode(self);
                }
                if (name.equals("toString") && count == 0) {
                    return "Consumer(" + consumer + ")";
                }
                throw new IllegalArgumentException("Unexpected method call: " + method);
            });
            Method add = componentClass.getMethod("addWindowLayoutInfoListener", Activity.class, consumerClass);
            add.invoke(component, activity, proxy);
            Method remove = componentClass.getMethod("removeWindowLayoutInfoListener", consumerClass);
            return new CallbackRecord(remove, component, proxy);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
