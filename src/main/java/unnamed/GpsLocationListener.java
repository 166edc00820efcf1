package unnamed;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.SystemClock;

import java.time.Instant;
import java.util.Objects;

import pl.tallevan.driver.DriverLocationService;

/**
 * Stores the fixes of the collector's context in the service's sample queue; a cached fix taken
 * before the context started is dropped. Each attempt is stamped in the service's
 * lastAttemptTime. A full queue stops the service with "queue_full".
 */
public final class GpsLocationListener implements LocationListener {
    public final DriverLocationService service;
    public final LocationContext context;

    public GpsLocationListener(DriverLocationService service, LocationContext context) {
        this.service = service;
        this.context = context;
    }

    @Override
    public void onLocationChanged(Location location) {
        DriverLocationService service = this.service;
        // A listener of an earlier context stores nothing.
        if (service.locationListener != this || service.currentRequest == null || !Objects.equals(service.currentRequest.id, this.context.id)) {
            return;
        }
        long now = SystemClock.elapsedRealtime();
        long fixAt = location.getElapsedRealtimeNanos() / 1_000_000L;
        if (fixAt > 0L && fixAt < service.contextStartedAt) {
            return;
        }
        service.lastAttemptTime = now;
        try {
            service.uploadQueue.append(this.context, location);
        } catch (RequestException exception) {
            DriverLocationService.lastErrorCode = exception.code;
            service.stopTracking(Objects.equals(exception.code, "QUEUE_FULL") ? "queue_full" : "storage_unavailable");
            return;
        }
        // The last capture time is kept as an ISO-8601 instant.
        DriverLocationService.lastFailure = Instant.ofEpochMilli(location.getTime()).toString();
        service.refreshStatus();
    }

    @Override
    public void onProviderEnabled(String provider) {
        this.service.refreshStatus();
    }

    @Override
    public void onProviderDisabled(String provider) {
        this.service.refreshStatus();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        this.service.refreshStatus();
    }
}
