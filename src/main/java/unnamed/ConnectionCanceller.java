package unnamed;

import javax.net.ssl.HttpsURLConnection;

/**
 * Disconnects a connection whose time budget is spent, which aborts a blocked connect, read or
 * write. Kind 0 guards driver HTTP requests and kind 1 private API calls; both disconnect.
 */
public final class ConnectionCanceller implements Runnable {
    public final HttpsURLConnection connection;
    public final int kind;

    public ConnectionCanceller(HttpsURLConnection connection, int kind) {
        this.connection = connection;
        this.kind = kind;
    }

    @Override
    public void run() {
        this.connection.disconnect();
    }
}
