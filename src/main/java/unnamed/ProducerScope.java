package unnamed;

import java.util.concurrent.CancellationException;

/** The scope of a producer coroutine: it sends to its channel and can be cancelled. */
public interface ProducerScope extends SendChannel {
    void cancel(CancellationException cause);
}
