package unnamed;

import android.os.SystemClock;

import java.util.Map;
import java.util.Objects;

import pl.tallevan.driver.DriverLocationService;

/**
 * The worker's lease callback. A renewed lease makes the service collect for the leased context
 * until the local deadline, on the main thread and only while this worker and scope are current.
 */
public final class WorkerScopeCallback {
    public final DriverLocationService service;
    public final WorkerHolder holder;
    public final Map credentials;

    public WorkerScopeCallback(DriverLocationService service, WorkerHolder holder, Map credentials) {
        this.service = service;
        this.holder = holder;
        this.credentials = credentials;
    }

    /** localDeadline is on the elapsedRealtime clock; validUntil is the server's lease end. */
    public void renew(LocationContext scope, long localDeadline, long validUntil) {
        DriverLocationService service = this.service;
        service.handler.post(() -> {
            if (this.holder.worker != service.serverWorker || !Objects.equals(service.serverScope, this.credentials)) {
                return;
            }
            // A renewal of the same context keeps the listener and its timing state.
            boolean sameContext = service.currentRequest != null && Objects.equals(service.currentRequest.id, scope.id);
            if (!sameContext) {
                service.stopLocationUpdates();
                service.currentRequest = scope;
                service.contextStartedAt = SystemClock.elapsedRealtime();
                service.lastAttemptTime = -1L;
                DriverLocationService.lastFailure = null;
            }
            service.leaseDeadline = localDeadline;
            DriverLocationService.status = "running";
            service.scheduleTimeout();
            try {
                if (!sameContext || service.locationListener == null) {
                    service.requestLocationUpdates(scope);
                } else {
                    service.refreshStatus();
                }
            } catch (SecurityException exception) {
                DriverLocationService.lastErrorCode = "LOCATION_PERMISSION_DENIED";
                service.stopTracking("permission_denied");
            }
        });
    }
}
