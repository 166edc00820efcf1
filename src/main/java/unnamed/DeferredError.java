/*
 * Captures a value, message and kind when constructed and builds the error right there, so the
 * frames it keeps describe where the object was created, not where execute() later runs. Only kind
 * decides what execute() does, and withLabel hands back the same instance.
 */
package unnamed;

import android.util.Log;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import kotlin.NoWhenBranchMatchedException;

/**
 * Holds a value with a pre-built error whose stack trace drops the two
 * innermost frames; depending on the kind, execute() throws it, logs the
 * value or does nothing.
 */
public final class DeferredError extends AtomicHelper {
    public final TracedError error;
    public final Object value;
    public final String message;
    public final int kind;

    public DeferredError(Object value, String message, ProfileInstallerCodec codec, int kind) {
        // Kind 0 is rejected at once: throw null raises a NullPointerException before any field is
        // set.
        if (kind == 0) {
            throw null;
        }
        this.value = value;
        this.message = message;
        this.kind = kind;

        TracedError throwable = new TracedError(message + " value: " + value);
        StackTraceElement[] stackTrace = throwable.getStackTrace();
        // Number of frames to keep is the full trace minus two, floored at zero, so a trace of 10
        // frames keeps 8 and a trace of 1 keeps none.
        int size = stackTrace.length - 2;
        if (size < 0) {
            size = 0;
        }
        Collection frames = Collections.emptyList();
        if (size < 0) {
            ThrowHelper.throwIllegalArgumentIndexed("Requested element count ", size, " is less than zero.");
            throw null;
        }
        if (size != 0) {
            int length = stackTrace.length;
            if (size >= length) {
                if (length != 0) {
                    if (length != 1) {
                        frames = Arrays.asList((StackTraceElement[]) Arrays.copyOf(stackTrace, stackTrace.length));
                    } else {
                        frames = Collections.singletonList(stackTrace[0]);
                    }
                }
            } else if (size == 1) {
                // With exactly one frame to keep, the trace had three frames, and only the
                // outermost one, at the last index, survives.
                frames = Collections.singletonList(stackTrace[length - 1]);
            } else {
                DriverSupport.checkRangeBounds(0, length, stackTrace.length);
                // Keeps the last size frames and drops the first two, which are the innermost:
                // with 5 frames, size is 3 and indices 2 to 4 are copied.
                int i = length - size;
                Object[] copied = Arrays.copyOfRange(stackTrace, i, length);
                frames = Arrays.asList(copied);
            }
        }
        // An empty frames list leaves the error with an empty stack trace.
        throwable.setStackTrace((StackTraceElement[]) frames.toArray(new StackTraceElement[0]));
        this.error = throwable;
    }

    @Override // unnamed.AtomicHelper
    public final AtomicHelper withLabel(String label, UnaryFunction mapping) {
        return this;
    }

    @Override // unnamed.AtomicHelper
    public final Object execute() {
        try {
            // Kinds 1, 2 and 3 give classifications 0, 1 and 2: 0 throws the prebuilt error, 1
            // logs under tag "eh", 2 does nothing, and any other value throws
            // NoWhenBranchMatchedException.
            int classification = this.kind - 1;
            if (classification == 0) {
                TracedError deferredThrowable = this.error;
                throw deferredThrowable;
            }
            if (classification != 1) {
                if (classification != 2) {
                    throw new NoWhenBranchMatchedException();
                }
                return null;
            }
            Object current = this.value;
            Log.d("eh", this.message + " value: " + current);
            return null;
        } catch (Throwable thrown) {
            // The prebuilt TracedError reaches the caller as the very same object, not wrapped.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
