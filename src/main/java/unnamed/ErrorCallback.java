package unnamed;

import pl.tallevan.driver.DriverLocationService;

/**
 * The worker's status reporter. On the main thread, while this worker is current, the state
 * becomes the service's upload state, and an acknowledgement time becomes lastAcknowledgedAt.
 */
public final class ErrorCallback {
    public final DriverLocationService service;
    public final WorkerHolder holder;

    public ErrorCallback(DriverLocationService service, WorkerHolder holder) {
        this.service = service;
        this.holder = holder;
    }

    public void report(String state, Object acknowledgedAt) {
        DriverLocationService service = this.service;
        service.handler.post(() -> {
            if (this.holder.worker != service.serverWorker) {
                return;
            }
            DriverLocationService.stopReason = state;
            if (acknowledgedAt != null) {
                DriverLocationService.serverError = String.valueOf(acknowledgedAt);
            }
        });
    }
}
