package unnamed;

import pl.tallevan.driver.DriverLocationService;

/**
 * Keeps a server worker's wake lock: acquireWakeLock holds it for 60 s, so this renews it every
 * 50 s on the main thread while a worker runs, and ends once serverWorker is null.
 */
public final class ServerRetryRunnable implements Runnable {
    public final DriverLocationService service;

    public ServerRetryRunnable(DriverLocationService service) {
        this.service = service;
    }

    @Override
    public void run() {
        if (this.service.serverWorker == null) {
            return;
        }
        this.service.acquireWakeLock();
        this.service.handler.postDelayed(this, 50_000L);
    }
}
