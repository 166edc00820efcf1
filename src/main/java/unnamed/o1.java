package unnamed;

import java.util.ArrayDeque;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * A buffered channel: b adds to the buffer, up to capacity, until the channel is closed. The
 * close-handler slot (l) holds the handler (a da) to call with the close cause once, q1.q once
 * the channel closed with none installed, or q1.r once a handler ran.
 */
public class o1 {
    public static final AtomicReferenceFieldUpdater l =
            AtomicReferenceFieldUpdater.newUpdater(o1.class, Object.class, "closeHandler");

    public volatile Object closeHandler;
    public final int capacity;
    private final ArrayDeque buffer = new ArrayDeque();
    private boolean closed;
    private Throwable closeCause;

    public o1(int capacity) {
        this.capacity = capacity;
    }

    /**
     * Buffers element: UnitResult.INSTANCE when it was taken, else a FailureResult holding the
     * close cause (or an IllegalStateException) once closed, or an IllegalStateException when
     * the buffer is full.
     */
    public Object b(Object element) {
        synchronized (this) {
            if (this.closed) {
                return new FailureResult(this.closeCause != null ? this.closeCause : new IllegalStateException("Channel was closed"));
            }
            if (this.buffer.size() >= this.capacity) {
                return new FailureResult(new IllegalStateException("Channel is full"));
            }
            this.buffer.add(element);
            return UnitResult.INSTANCE;
        }
    }

    /**
     * Closes the channel with cause (null for a normal close); cancel also drops what is buffered.
     * Returns false when it was already closed. The close handler, if installed, is called once.
     */
    public boolean f(Throwable cause, boolean cancel) {
        synchronized (this) {
            if (cancel) {
                this.buffer.clear();
            }
            if (this.closed) {
                return false;
            }
            this.closed = true;
            this.closeCause = cause;
        }
        while (true) {
            Object handler = l.get(this);
            if (handler == null) {
                if (l.compareAndSet(this, null, q1.q)) {
                    return true;
                }
            } else if (handler == q1.q || handler == q1.r) {
                return true;
            } else if (l.compareAndSet(this, handler, q1.r)) {
                ((da) handler).e(cause);
                return true;
            }
        }
    }

    /** The close cause, or null while open or after a normal close. */
    public Throwable k() {
        synchronized (this) {
            return this.closeCause;
        }
    }
}
