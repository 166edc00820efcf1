package unnamed;

import java.util.concurrent.CancellationException;

/** The scope of a producer coroutine: it sends to its channel and can be cancelled (d). */
public interface a2 extends rg {
    void d(CancellationException cause);
}
