package unnamed;

import java.io.Serializable;

public final class SynchronizedLazy implements Serializable {
    public Action initializer;
    public volatile Object _value;
    public final Object lock;

    public SynchronizedLazy(Action initializer) {
        this.initializer = initializer;
        this._value = ProfileInstallerCodec.UNINITIALIZED;
        this.lock = this;
    }

    public final Object getValue() {
        // The volatile read is the fast path. The lock is taken only while the value is unset, and
        // it is checked again inside.
        Object value = this._value;
        ProfileInstallerCodec uninitialized = ProfileInstallerCodec.UNINITIALIZED;
        if (value != uninitialized) {
            return value;
        }
        Object result;
        synchronized (this.lock) {
            result = this._value;
            if (result == uninitialized) {
                result = this.initializer.run();
                this._value = result;
                // Dropping the initializer ensures it runs at most once and is not retained. If
                // run() throws, the value stays unset and the next call retries.
                this.initializer = null;
            }
        }
        return result;
    }

    @Override
    public final String toString() {
        // toString never triggers initialization.
        if (this._value != ProfileInstallerCodec.UNINITIALIZED) {
            return String.valueOf(this.getValue());
        }
        return "Lazy value not initialized yet.";
    }
}
