package unnamed;

import java.util.ArrayDeque;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * A buffered channel: trySend adds to the buffer, up to capacity, until the channel is closed. The
 * close-handler slot (CLOSE_HANDLER) holds the handler (a UnaryFunction) to call with the close
 * cause once, CloseHandlerMarks.CLOSE_HANDLER_CLOSED once the channel closed with none installed,
 * or CloseHandlerMarks.CLOSE_HANDLER_INVOKED once a handler ran.
 */
public class BufferedChannel {
    public static final AtomicReferenceFieldUpdater CLOSE_HANDLER =
            AtomicReferenceFieldUpdater.newUpdater(BufferedChannel.class, Object.class, "closeHandler");

    public volatile Object closeHandler;
    public final int capacity;
    private final ArrayDeque buffer = new ArrayDeque();
    private boolean closed;
    private Throwable closeCause;

    public BufferedChannel(int capacity) {
        this.capacity = capacity;
    }

    /**
     * Buffers element: UnitResult.INSTANCE when it was taken, else a FailureResult holding the
     * close cause (or an IllegalStateException) once closed, or an IllegalStateException when
     * the buffer is full.
     */
    public Object trySend(Object element) {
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
    public boolean closeOrCancel(Throwable cause, boolean cancel) {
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
            Object handler = CLOSE_HANDLER.get(this);
            if (handler == null) {
                if (CLOSE_HANDLER.compareAndSet(this, null, CloseHandlerMarks.CLOSE_HANDLER_CLOSED)) {
                    return true;
                }
            } else if (handler == CloseHandlerMarks.CLOSE_HANDLER_CLOSED || handler == CloseHandlerMarks.CLOSE_HANDLER_INVOKED) {
                return true;
            } else if (CLOSE_HANDLER.compareAndSet(this, handler, CloseHandlerMarks.CLOSE_HANDLER_INVOKED)) {
                ((UnaryFunction) handler).invoke(cause);
                return true;
            }
        }
    }

    /** The close cause, or null while open or after a normal close. */
    public Throwable getCloseCause() {
        synchronized (this) {
            return this.closeCause;
        }
    }
}
