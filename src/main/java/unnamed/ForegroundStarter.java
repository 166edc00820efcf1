package unnamed;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;

/** Foreground start with the location service type (API 29+). */
public final class ForegroundStarter {
    private ForegroundStarter() {
    }

    /** 8041 is the id the location service notifies under. */
    public static void startForegroundCompat(Service service, Notification notification) {
        service.startForeground(8041, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
    }
}
