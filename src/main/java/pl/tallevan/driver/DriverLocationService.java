/*
 * Foreground service that keeps a persistent notification and collects location in one of two
 * modes. Collector mode registers platform location listeners for a leased request until its
 * deadline. Server mode runs a LeaseState worker with a partial wake lock and a 15-second
 * scheduled task. onStartCommand picks the mode from the start intent, drops intents whose
 * generation no longer matches the shared counter, and turns any failure into a named stop reason.
 * Static volatile fields publish status, stop reason and error codes for other code to read.
 * stopTracking tears everything down and stops the service, while updateStatus parks collection
 * without stopping it.
 */
package pl.tallevan.driver;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import androidx.annotation.Nullable;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

import unnamed.CompanyFilter;
import unnamed.CoreSupport;
import unnamed.DriverSupport;
import unnamed.ErrorCallback;
import unnamed.ErrorGuard;
import unnamed.ForegroundStarter;
import unnamed.GpsLocationListener;
import unnamed.LeaseState;
import unnamed.LeaseSyncTask;
import unnamed.LocationContext;
import unnamed.LocationSamples;
import unnamed.ProfileInstallerCodec;
import unnamed.RequestException;
import unnamed.ServerRetryRunnable;
import unnamed.WorkerHolder;
import unnamed.WorkerScopeCallback;

public final class DriverLocationService extends Service {
    private static final String CHANNEL_ID = "tallevan_driver_location";
    /**
     * Used by startForeground on older releases and by notify in updateStatus, so status updates
     * replace the same notification.
     */
    private static final int NOTIFICATION_ID = 8041;
    /**
     * Start intents carry a generation extra, and only one equal to this counter's current value
     * is acted on, so raising the counter invalidates intents already in flight.
     */
    public static final AtomicLong generationCounter = new AtomicLong(0L);
    public static final Set activeServices = Collections.newSetFromMap(new WeakHashMap<>());

    /**
     * Set in onCreate and cleared in onDestroy only while it still points to the instance being
     * destroyed.
     */
    public static volatile DriverLocationService instance;
    /**
     * Holds a collector state (running, location_disabled or waiting_for_location_provider), a
     * state set by updateStatus, or the reason passed to stopTracking.
     */
    public static volatile String status = "stopped";
    public static volatile String pendingState;
    public static long lastStartMillis;
    public static long lastStopMillis;
    public static volatile String lastErrorCode;
    public static volatile String lastFailure;
    public static volatile String serverError;
    public static String lastLabel;
    public static volatile String stopReason = "stopped";
    public static volatile boolean appVisible;

    /**
     * Runs the lease timeout and the worker task on the main thread; onDestroy clears everything
     * posted to it.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final ServerRetryRunnable workerTask = new ServerRetryRunnable(this);
    public final LeaseSyncTask timeoutTask = new LeaseSyncTask(1, this);
    public LocationManager locationManager;
    public LocationSamples uploadQueue;
    public GpsLocationListener locationListener;
    public PowerManager.WakeLock wakeLock;
    public LeaseState serverWorker;
    public Map serverScope;
    public String notificationTitle = "Fleet Route";
    public String notificationText = "\u0420\u0459\u0420\u0455\u0420\u0455\u0421\u0402\u0420\u0491\u0420\u0451\u0420\u0405\u0420\u00b0\u0421\u201a\u0421\u2039 \u0421\u0403\u0420\u0455\u0421\u2026\u0421\u0402\u0420\u00b0\u0420\u0405\u0421\u040f\u0421\u040b\u0421\u201a\u0421\u0403\u0421\u040f \u0420\u0405\u0420\u00b0 \u0421\u201a\u0420\u00b5\u0420\u00bb\u0420\u00b5\u0421\u201e\u0420\u0455\u0420\u0405\u0420\u00b5";
    public LocationContext currentRequest;
    /**
     * Elapsed-realtime milliseconds at which the current lease ends, always compared against
     * SystemClock.elapsedRealtime and not wall-clock time.
     */
    public long leaseDeadline;
    public long contextStartedAt;
    /**
     * -1 means no attempt yet; reset whenever a different request context starts.
     */
    public long lastAttemptTime = -1L;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service: binding is not supported.
        return null;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate() {
        super.onCreate();
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        uploadQueue = new LocationSamples(this);
        instance = this;
        // Low importance keeps the channel silent, and recreating a channel with the same id on
        // every onCreate is harmless.
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Fleet Route GPS",
                NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("\u0420\u040e\u0420\u0455\u0421\u0403\u0421\u201a\u0420\u0455\u0421\u040f\u0420\u0405\u0420\u0451\u0420\u00b5 \u0421\u201e\u0420\u0455\u0420\u0405\u0420\u0455\u0420\u0406\u0420\u0455\u0420\u0456\u0420\u0455 \u0420\u0455\u0420\u0457\u0421\u0402\u0420\u00b5\u0420\u0491\u0420\u00b5\u0420\u00bb\u0420\u00b5\u0420\u0405\u0420\u0451\u0421\u040f \u0420\u0454\u0420\u0455\u0420\u0455\u0421\u0402\u0420\u0491\u0420\u0451\u0420\u0405\u0420\u00b0\u0421\u201a");
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.createNotificationChannel(channel);
    }

    @SuppressWarnings("deprecation")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or any other action tears the service down instead of resuming tracking.
        if (intent == null || !Objects.equals(intent.getAction(),
                "pl.tallevan.driver.START_LOCATION")) {
            stopTracking("stopped");
            return START_NOT_STICKY;
        }
        try {
            String title = intent.getStringExtra("notificationTitle");
            notificationTitle = title == null ? "Fleet Route" : title;
            String text = intent.getStringExtra("notificationText");
            notificationText = text == null ? "\u0420\u0459\u0420\u0455\u0420\u0455\u0421\u0402\u0420\u0491\u0420\u0451\u0420\u0405\u0420\u00b0\u0421\u201a\u0421\u2039 \u0421\u0403\u0420\u0455\u0421\u2026\u0421\u0402\u0420\u00b0\u0420\u0405\u0421\u040f\u0421\u040b\u0421\u201a\u0421\u0403\u0421\u040f \u0420\u0405\u0420\u00b0 \u0421\u201a\u0420\u00b5\u0420\u00bb\u0420\u00b5\u0421\u201e\u0420\u0455\u0420\u0405\u0420\u00b5" : text;
            // The service is promoted to foreground before the generation check, so even a stale
            // start is in the foreground when stopSelf(startId) runs. stopSelf with an id stops
            // the service only if no newer start has arrived since.
            Notification notification = buildNotification();
            if (Build.VERSION.SDK_INT >= 29) {
                ForegroundStarter.startForegroundCompat(this, notification);
            } else {
                startForeground(NOTIFICATION_ID, notification);
            }
            long generation = intent.getLongExtra("generation", -1L);
            if (generation != generationCounter.get()) {
                stopSelf(startId);
                return START_NOT_STICKY;
            }
            if (intent.getBooleanExtra("serverMonitor", false)) {
                String scopeValue = intent.getStringExtra("workspaceScope");
                // A missing workspaceScope becomes an empty string, which JSONObject cannot parse.
                // The resulting JSONException falls to the generic catch and stops the service
                // with unavailable.
                startServerTracking(ProfileInstallerCodec.jsonToMap(new JSONObject(scopeValue == null ? "" : scopeValue)));
                return START_NOT_STICKY;
            }
            String contextValue = intent.getStringExtra("context");
            LocationContext context = CoreSupport.decodeContext(contextValue == null ? "" : contextValue);
            // A missing deadline defaults to 0, which is always in the past, so such an intent
            // stops with lease_expired. Likewise, a deadline of 9000 with an elapsed time of 10000
            // stops.
            long deadline = intent.getLongExtra("deadlineElapsed", 0L);
            if (deadline <= SystemClock.elapsedRealtime()) {
                stopTracking("lease_expired");
                return START_NOT_STICKY;
            }
            // A request with the same id keeps the existing listener and timing state, and only
            // the deadline below is refreshed. A new id drops the old listener and restarts the
            // per-request counters.
            boolean sameContext = Objects.equals(currentRequest != null ? currentRequest.id : null,
                    context.id);
            if (!sameContext) {
                stopLocationUpdates();
                currentRequest = context;
                contextStartedAt = SystemClock.elapsedRealtime();
                lastAttemptTime = -1L;
                lastFailure = null;
            }
            leaseDeadline = deadline;
            uploadQueue.ensureQueueReady(context);
            lastErrorCode = null;
            status = "running";
            // Must follow the deadline assignment, because the timeout delay is computed from
            // leaseDeadline.
            scheduleTimeout();
            boolean serverTracking = intent.getBooleanExtra("serverTracking", false);
            if (serverTracking) {
                // Server mode still records the collector context and deadline above before
                // handing over to the worker.
                Map credentials = ErrorGuard.buildServerCredentials(this, context).workspaceScope;
                startServerTracking(credentials);
                return START_NOT_STICKY;
            }
            // Collector mode drops any server worker and its wake lock, so only platform location
            // updates remain.
            if (serverWorker != null) {
                serverWorker.stop();
            }
            serverWorker = null;
            releaseWakeLock();
            stopReason = "collector_only";
            // Listeners are registered only for a new context or after they were removed, which
            // avoids duplicate registrations when the same request is started again.
            if (!sameContext || locationListener == null) {
                requestLocationUpdates(context);
            }
            return START_NOT_STICKY;
        } catch (RequestException exception) {
            lastErrorCode = exception.code;
            stopTracking(Objects.equals(exception.code, "QUEUE_FULL") ? "queue_full"
                    : "storage_unavailable");
        } catch (SecurityException exception) {
            lastErrorCode = "LOCATION_PERMISSION_DENIED";
            stopTracking("permission_denied");
        } catch (Exception exception) {
            lastErrorCode = "LOCATION_SERVICE_UNAVAILABLE";
            stopTracking("unavailable");
        }
        return START_NOT_STICKY;
    }

    public void startServerTracking(Map scope) {
        // The scope returned by resolveServerStart is what gets compared and stored, not the raw
        // argument. The permission check runs after it, so a denial reaches onStartCommand as a
        // SecurityException.
        Map credentials = ErrorGuard.resolveServerStart(this, scope).workspaceScope;
        if (!DriverSupport.hasLocationPermission(this)) {
            throw new SecurityException("Continuous tracking permissions absent");
        }
        // Map equality compares contents, so a repeat start with an equal scope leaves the running
        // worker untouched.
        if (serverWorker != null && Objects.equals(serverScope, credentials)) {
            return;
        }
        if (serverWorker != null) {
            serverWorker.stop();
        }
        serverWorker = null;
        // Clears the collector listener, the request and the lease timeout, and switches the
        // notification to the dispatcher wait text.
        updateStatus("waiting_for_dispatcher");
        serverScope = credentials;
        // The holder is created first and filled after construction, so the callbacks passed to
        // LeaseState can reach the worker they belong to.
        WorkerHolder holder = new WorkerHolder();
        LeaseState worker = new LeaseState(this, credentials,
                new WorkerScopeCallback(this, holder, credentials), new CompanyFilter(0, this, holder),
                new CompanyFilter(1, this, holder), new ErrorCallback(this, holder));
        holder.worker = worker;
        serverWorker = worker;
        stopReason = "starting";
        serverError = null;
        // Must come after serverWorker is assigned, since acquireWakeLock returns without locking
        // while serverWorker is null.
        acquireWakeLock();
        // Removing before posting keeps at most one pending copy of the worker task.
        handler.removeCallbacks(workerTask);
        handler.post(workerTask);
        ((LeaseState) holder.worker).scheduler
                .scheduleWithFixedDelay(new LeaseSyncTask(0, holder.worker), 0L, 15L,
                        TimeUnit.SECONDS);
    }

    public void requestLocationUpdates(LocationContext context) {
        boolean fine = checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        boolean coarse = checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        // Throws when neither location permission is granted; onStartCommand maps that to
        // permission_denied.
        if (!fine && !coarse) {
            throw new SecurityException("Location permission missing");
        }
        locationListener = new GpsLocationListener(this, context);
        int activeProviders = 0;
        for (String provider : (List<String>) Arrays.asList(new String[]{"gps", "network"})) {
            // The GPS provider needs fine location; network works with coarse only.
            if (locationManager.getAllProviders().contains(provider)
                    && (!Objects.equals(provider, LocationManager.GPS_PROVIDER) || fine)) {
                // Uses a 30-second minimum interval with no distance filter, with updates
                // delivered on the main looper.
                locationManager.requestLocationUpdates(provider, 30_000L, 0f, locationListener,
                        Looper.getMainLooper());
                activeProviders++;
            }
        }
        // Example: with only coarse permission on a device offering both providers, gps is skipped
        // and network counts as one, so the status is refreshed. With no usable provider the
        // service keeps running but reports waiting_for_location_provider.
        if (activeProviders == 0) {
            status = "waiting_for_location_provider";
        } else {
            refreshStatus();
        }
    }

    public void scheduleTimeout() {
        // Replaces any earlier timeout. The delay is the remaining lease clamped to at least 1 ms:
        // 120000 ms left posts the timeout in 120 s, and a deadline that has already passed fires
        // almost at once.
        handler.removeCallbacks(timeoutTask);
        handler.postDelayed(timeoutTask,
                Math.max(1L, leaseDeadline - SystemClock.elapsedRealtime()));
    }

    public void refreshStatus() {
        // There is nothing to check when no collector request is active, such as in server mode
        // after updateStatus cleared it.
        if (currentRequest == null) {
            return;
        }
        // An expired lease with a server worker only parks collection and keeps the worker alive;
        // without a worker the whole service stops.
        if (SystemClock.elapsedRealtime() >= leaseDeadline) {
            if (serverWorker != null) {
                updateStatus("lease_expired");
            } else {
                stopTracking("lease_expired");
            }
            return;
        }
        status = DriverSupport.isLocationEnabled(this) ? "running" : "location_disabled";
    }

    public void stopLocationUpdates() {
        if (locationListener != null) {
            // Removal failures are ignored and the field is cleared anyway, so calling this
            // repeatedly is harmless.
            try {
                locationManager.removeUpdates(locationListener);
            } catch (Exception ignored) {
            }
        }
        locationListener = null;
    }

    public void acquireWakeLock() {
        if (serverWorker == null) {
            return;
        }
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        PowerManager.WakeLock lock = wakeLock;
        // The lock is created once and is not reference counted, so a single release frees it no
        // matter how many acquires happened.
        if (lock == null) {
            lock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    "FleetRoute:authorizedGps");
            lock.setReferenceCounted(false);
            wakeLock = lock;
        }
        // Releasing and re-acquiring restarts the 60-second timeout, so each call extends the hold
        // by a fresh minute instead of stacking holds.
        if (lock.isHeld()) {
            lock.release();
        }
        lock.acquire(60_000L);
    }

    public void releaseWakeLock() {
        PowerManager.WakeLock current = wakeLock;
        if (current != null && current.isHeld()) {
            current.release();
        }
        // Dropping the field makes the next acquireWakeLock create a new lock object.
        wakeLock = null;
    }

    public void updateStatus(String nextStatus) {
        // Parks collection without stopping the service. The lease timeout, location listener and
        // current request go away, while any server worker, wake lock and foreground state stay.
        handler.removeCallbacks(timeoutTask);
        stopLocationUpdates();
        currentRequest = null;
        pendingState = null;
        status = nextStatus;
        lastFailure = null;
        // Statuses other than the three named ones share the default text, and the notify call
        // below uses the foreground notification id.
        notificationText = switch (nextStatus) {
            case "waiting_for_dispatcher" -> "GPS \u0420\u0406\u0421\u2039\u0420\u0454\u0420\u00bb\u0421\u040b\u0421\u2021\u0420\u00b5\u0420\u0405 \u0412\u00b7 \u0420\u0455\u0420\u00b6\u0420\u0451\u0420\u0491\u0420\u00b0\u0420\u0405\u0420\u0451\u0420\u00b5 \u0420\u0454\u0420\u0455\u0420\u0458\u0420\u00b0\u0420\u0405\u0420\u0491\u0421\u2039 \u0420\u0491\u0420\u0451\u0421\u0403\u0420\u0457\u0420\u00b5\u0421\u201a\u0421\u2021\u0420\u00b5\u0421\u0402\u0420\u00b0";
            case "waiting_for_vehicle" -> "GPS \u0420\u0457\u0421\u0402\u0420\u0451\u0420\u0455\u0421\u0403\u0421\u201a\u0420\u00b0\u0420\u0405\u0420\u0455\u0420\u0406\u0420\u00bb\u0420\u00b5\u0420\u0405 \u0412\u00b7 \u0420\u00b0\u0420\u0406\u0421\u201a\u0420\u0455\u0420\u0458\u0420\u0455\u0420\u00b1\u0420\u0451\u0420\u00bb\u0421\u040a \u0420\u0405\u0420\u00b5 \u0420\u0405\u0420\u00b0\u0420\u00b7\u0420\u0405\u0420\u00b0\u0421\u2021\u0420\u00b5\u0420\u0405";
            case "dispatcher_disabled" -> "GPS \u0420\u0406\u0421\u2039\u0420\u0454\u0420\u00bb\u0421\u040b\u0421\u2021\u0420\u00b5\u0420\u0405 \u0412\u00b7 \u0420\u0455\u0420\u00b6\u0420\u0451\u0420\u0491\u0420\u00b0\u0420\u0405\u0420\u0451\u0420\u00b5 \u0420\u0454\u0420\u0455\u0420\u0458\u0420\u00b0\u0420\u0405\u0420\u0491\u0421\u2039 \u0420\u0491\u0420\u0451\u0421\u0403\u0420\u0457\u0420\u00b5\u0421\u201a\u0421\u2021\u0420\u00b5\u0421\u0402\u0420\u00b0";
            default -> "GPS \u0420\u0457\u0421\u0402\u0420\u0451\u0420\u0455\u0421\u0403\u0421\u201a\u0420\u00b0\u0420\u0405\u0420\u0455\u0420\u0406\u0420\u00bb\u0420\u00b5\u0420\u0405 \u0412\u00b7 \u0420\u0455\u0420\u00b6\u0420\u0451\u0420\u0491\u0420\u00b0\u0420\u0405\u0420\u0451\u0420\u00b5 \u0421\u0402\u0420\u00b0\u0420\u00b7\u0421\u0402\u0420\u00b5\u0421\u20ac\u0420\u00b5\u0420\u0405\u0420\u0451\u0421\u040f \u0421\u0403\u0420\u00b5\u0421\u0402\u0420\u0406\u0420\u00b5\u0421\u0402\u0420\u00b0";
        };
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
                .notify(NOTIFICATION_ID, buildNotification());
    }

    public void stopTracking(String reason) {
        // Tears down in this order: pending callbacks, server worker and scope, wake lock,
        // location listener, then the foreground notification and the service itself. The reason
        // becomes both stopReason and status.
        handler.removeCallbacks(timeoutTask);
        handler.removeCallbacks(workerTask);
        if (serverWorker != null) {
            serverWorker.stop();
        }
        serverWorker = null;
        serverScope = null;
        stopReason = reason;
        releaseWakeLock();
        stopLocationUpdates();
        currentRequest = null;
        status = reason;
        pendingState = null;
        lastFailure = null;
        // Removes the notification along with the foreground state.
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    @Override
    public void onDestroy() {
        // A null token removes every callback and message posted to this handler, including the
        // timeout and worker tasks.
        handler.removeCallbacksAndMessages(null);
        if (serverWorker != null) {
            serverWorker.stop();
        }
        serverWorker = null;
        releaseWakeLock();
        stopLocationUpdates();
        // Only the instance still registered clears the static state, so a newer service is not
        // affected. Collector states are normalized to stopped, while stop reasons and waiting
        // states stay readable.
        if (instance == this) {
            instance = null;
            if (Objects.equals(status, "running") || Objects.equals(status, "location_disabled")
                    || Objects.equals(status, "waiting_for_location_provider")) {
                status = "stopped";
            }
        }
        super.onDestroy();
    }

    public Notification buildNotification() {
        Notification.Builder builder = new Notification.Builder(this, CHANNEL_ID);
        // The launch intent is null when the package has no launcher activity, and the
        // notification then has no tap action.
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch != null) {
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across rebuilds,
            // and FLAG_IMMUTABLE keeps other apps from changing it.
            builder.setContentIntent(PendingIntent.getActivity(this, 0,
                    launch.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        // Ongoing and shown without a timestamp, so the notification stays up for as long as the
        // service is in the foreground.
        return builder.setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setContentTitle(notificationTitle).setContentText(notificationText)
                .setOngoing(true).setShowWhen(false).setCategory(Notification.CATEGORY_SERVICE)
                .build();
    }
}
