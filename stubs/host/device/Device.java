/*
 * The device and the Dart side for MainActivity under Robolectric (a stand-in, not part of the
 * app): the host example (HostExample) and the tests drive the app through it. Calls go in as
 * standard-codec bytes through the FlutterJNI stand-in; replies come back the same way. The
 * events are what the user or the device does: permission dialogs, the settings and camera apps,
 * location, time, the app going to the background, and the service starts Android would make.
 */
package device;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.service.notification.StatusBarNotification;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import javax.net.ssl.HttpsURLConnection;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

import io.flutter.embedding.engine.FlutterJNI;
import pl.tallevan.driver.DriverLocationService;
import pl.tallevan.driver.MainActivity;
import server.DriverApiServer;
import unnamed.ChannelHolder;
import unnamed.DefaultHandler;
import unnamed.ErrorGuard;
import unnamed.LeaseState;
import unnamed.LeaseSyncTask;
import unnamed.PlatformException;

import static org.robolectric.Shadows.shadowOf;

public final class Device {
    public static final String CHANNEL = "tallevan.driver/native";
    static final ComponentName SETTINGS = new ComponentName("com.android.settings", "com.android.settings.Settings");
    static final ComponentName CAMERA = new ComponentName("com.android.camera", "com.android.camera.Camera");

    /** One call's reply: status is null while it is owed, then "ok", "error" or "notImplemented". */
    public static final class Reply {
        public volatile String status;
        public Object value;
        public String code;
        public String message;

        @Override
        public String toString() {
            return this.status == null ? "pending" : this.status + " " + (this.code != null ? this.code + " " + this.message : String.valueOf(this.value));
        }
    }

    final Map<Integer, ByteBuffer> replies = new ConcurrentHashMap<>();
    final Map<Integer, Reply> pending = new ConcurrentHashMap<>();
    /** Told each reply as it arrives, and each host note ("started ..."). */
    public Consumer<Reply> onReply = reply -> { };
    public Consumer<String> onNote = note -> { };
    public final List<String> started = new ArrayList<>();
    public ActivityController<MainActivity> controller;
    public MainActivity activity;
    public ServiceController<DriverLocationService> service;
    public Intent cameraRequest;
    public DriverApiServer server;
    final Map<Integer, Notification> notified = new ConcurrentHashMap<>();
    Intent permissionRequest;
    ShadowActivity.PermissionsRequest answered;
    static final long FIX_INTERVAL_MS = 30_000L;
    long lastFixAt = -1L;
    int nextReplyId = 1;
    int nextStartId = 1;

    /** Call arguments as the Dart side builds them: map("key", value, ...), in order. */
    public static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    /** Installs the keystore and the other apps, turns location on and starts MainActivity. */
    public static Device launch() {
        AndroidKeyStoreProvider.install();
        Device device = new Device();
        // A new process: no activity of an earlier test's app counts as visible.
        DriverLocationService.activeServices.clear();
        installOtherApps(RuntimeEnvironment.getApplication());
        device.setLocationEnabled(true);
        device.controller = Robolectric.buildActivity(MainActivity.class).setup();
        device.activity = device.controller.get();
        device.activity.engine.flutterJni.setDartSide(new FlutterJNI.DartSide() {
            @Override
            public void onMessage(String channel, ByteBuffer message, int responseId) {
                // The Dart side registers no handlers of its own: an empty reply.
                if (responseId != 0) {
                    device.activity.engine.flutterJni.handlePlatformMessageResponse(responseId, null);
                }
            }

            @Override
            public void onReply(int replyId, ByteBuffer reply) {
                device.replies.put(replyId, reply == null ? ByteBuffer.allocate(0) : reply);
            }
        });
        return device;
    }

    /**
     * Sends a call and waits for its reply, unless the app waits on the user (a permission dialog,
     * the camera): then the reply comes later, after the event that answers it.
     */
    public Reply call(String method, Object arguments) {
        ByteBuffer message = DefaultHandler.INSTANCE.encodeMethodCall(new ChannelHolder(method, arguments));
        message.flip(); // the Dart side's message arrives ready to read
        return send(message);
    }

    /** Sends an encoded call as the Dart side would. */
    public Reply send(ByteBuffer message) {
        Reply reply = new Reply();
        int replyId = this.nextReplyId++;
        this.pending.put(replyId, reply);
        ShadowActivity shadow = shadowOf(this.activity);
        Object permissionsBefore = shadow.getLastRequestedPermission();
        Intent cameraBefore = this.cameraRequest;
        this.activity.engine.flutterJni.handlePlatformMessage(CHANNEL, message, replyId);
        long deadline = System.currentTimeMillis() + 60_000;
        while (reply.status == null && System.currentTimeMillis() < deadline) {
            settle(Duration.ZERO);
            if (reply.status == null && (shadow.getLastRequestedPermission() != permissionsBefore || this.cameraRequest != cameraBefore)) {
                break;
            }
            sleep(5);
        }
        return reply;
    }

    /** The raw reply bytes for a raw call (null while owed). */
    public ByteBuffer sendRaw(ByteBuffer message) {
        int replyId = this.nextReplyId++;
        this.activity.engine.flutterJni.handlePlatformMessage(CHANNEL, message, replyId);
        long deadline = System.currentTimeMillis() + 60_000;
        while (!this.replies.containsKey(replyId) && System.currentTimeMillis() < deadline) {
            settle(Duration.ZERO);
            sleep(5);
        }
        return this.replies.remove(replyId);
    }

    /** Waits until an owed reply arrives (for work that finishes on other threads). */
    public Reply await(Reply reply) {
        long deadline = System.currentTimeMillis() + 60_000;
        while (reply.status == null && System.currentTimeMillis() < deadline) {
            settle(Duration.ZERO);
            sleep(5);
        }
        return reply;
    }

    /** Runs what is due on the main thread, answers the app's service and screen starts, hands out replies. */
    public void settle(Duration time) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        if (!time.isZero()) {
            looper.idleFor(time);
        }
        for (int round = 0; round < 20; round++) {
            looper.idle();
            boolean changed = startOtherActivities() | runServices();
            if (!changed) {
                break;
            }
        }
        deliverReplies();
        noteNotifications();
    }

    /** A note for each notification the app posts (the ongoing service notification aside). */
    void noteNotifications() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService("notification");
        for (StatusBarNotification posted : manager.getActiveNotifications()) {
            Notification notification = posted.getNotification();
            if (this.notified.put(posted.getId(), notification) != notification && (notification.flags & Notification.FLAG_ONGOING_EVENT) == 0) {
                this.onNote.accept("notification " + notification.extras.getCharSequence(Notification.EXTRA_TITLE));
            }
        }
    }

    void deliverReplies() {
        for (Integer id : new ArrayList<>(this.pending.keySet())) {
            ByteBuffer bytes = this.replies.remove(id);
            if (bytes == null) {
                continue;
            }
            Reply reply = this.pending.remove(id);
            if (bytes.remaining() == 0) {
                reply.status = "notImplemented";
            } else {
                try {
                    reply.value = DefaultHandler.INSTANCE.decodeEnvelope(bytes);
                    reply.status = "ok";
                } catch (PlatformException error) {
                    reply.code = error.code;
                    reply.message = error.getMessage();
                    reply.status = "error";
                }
            }
            this.onReply.accept(reply);
        }
    }

    /** Other apps' screens the app opened; the camera is kept until camera() answers it. */
    boolean startOtherActivities() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        boolean changed = false;
        Intent intent;
        while ((intent = app.getNextStartedActivity()) != null) {
            changed = true;
            this.started.add(intent.getAction());
            this.onNote.accept("started " + intent.getAction());
            if (MediaStore.ACTION_IMAGE_CAPTURE.equals(intent.getAction())) {
                this.cameraRequest = intent;
            }
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
                this.permissionRequest = intent;
            }
        }
        return changed;
    }

    /**
     * Starts and stops DriverLocationService as Android would for the app's intents. The app stops
     * the service before it starts it anew (a new context), so stops go first: the old instance is
     * destroyed and the start creates a new one.
     */
    boolean runServices() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        boolean changed = destroyStoppedService(app);
        Intent intent;
        while ((intent = app.getNextStartedService()) != null) {
            changed = true;
            if (this.service == null) {
                this.service = Robolectric.buildService(DriverLocationService.class, intent).create();
            }
            this.service.withIntent(intent).startCommand(0, this.nextStartId++);
        }
        return destroyStoppedService(app) | changed;
    }

    /** Destroys the service once the app stopped it or it stopped itself. */
    boolean destroyStoppedService(ShadowApplication app) {
        boolean stopped = false;
        while (app.getNextStoppedService() != null) {
            stopped = true;
        }
        if (this.service != null && (stopped || shadowOf(this.service.get()).isStoppedBySelf())) {
            this.service.destroy();
            this.service = null;
            return true;
        }
        return stopped;
    }

    /** Answers the open permission dialog: the named permissions granted (or denied), the rest denied. */
    public void answerPermissions(boolean grant, String... permissions) {
        ShadowActivity.PermissionsRequest request = shadowOf(this.activity).getLastRequestedPermission();
        if (request == null || request == this.answered) {
            throw new IllegalStateException("No permission dialog is open.");
        }
        this.answered = request;
        List<String> named = Arrays.asList(permissions);
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            String permission = request.requestedPermissions[i];
            boolean granted = grant && named.contains(permission);
            if (granted) {
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
            } else {
                shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(permission);
            }
            results[i] = granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        // The dialog's result, handed back as Android does: the activity clears its open request
        // and calls onRequestPermissionsResult.
        Intent data = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        shadowOf(this.activity).receiveResult(this.permissionRequest, Activity.RESULT_OK, data);
        settle(Duration.ZERO);
    }

    public void background() {
        this.controller.pause().stop();
        settle(Duration.ZERO);
    }

    public void foreground() {
        this.controller.restart().resume();
        settle(Duration.ZERO);
    }

    /** The device's location setting. */
    public void setLocationEnabled(boolean on) {
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService("location");
        shadowOf(locations).setLocationEnabled(on);
        shadowOf(locations).setProviderEnabled("gps", on);
        shadowOf(locations).setProviderEnabled("network", on);
        settle(Duration.ZERO); // the providers' listeners hear of it at once
    }

    /**
     * The GPS provider's next fix. The provider delivers to the app's listener at most once per
     * its requested interval (30 s), so device time moves on to the next delivery when needed.
     */
    public void location(double latitude, double longitude) {
        long sinceLastFix = SystemClock.elapsedRealtime() - this.lastFixAt;
        if (this.lastFixAt >= 0 && sinceLastFix < FIX_INTERVAL_MS) {
            settle(Duration.ofMillis(FIX_INTERVAL_MS - sinceLastFix));
        }
        this.lastFixAt = SystemClock.elapsedRealtime();
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService("location");
        Location fix = new Location("gps");
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(5f);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locations).simulateLocation(fix);
        settle(Duration.ZERO);
    }

    /**
     * Lets device time pass. The server worker's timer runs on real time on its own thread, so
     * here it also fires once per 15 s of device time; after each step the host waits until the
     * worker is idle and hands on what it posted to the main thread.
     */
    public void idle(long millis) {
        for (long left = millis; ; ) {
            long step = Math.min(left, 15_000L);
            settle(Duration.ofMillis(step));
            left -= step;
            DriverLocationService service = DriverLocationService.instance;
            LeaseState worker = service != null ? service.serverWorker : null;
            if (worker != null && !worker.scheduler.isShutdown()) {
                try {
                    worker.scheduler.submit(step == 15_000L ? new LeaseSyncTask(0, worker) : (Runnable) () -> { }).get();
                } catch (Exception stopped) {
                    // the worker stopped meanwhile
                }
                settle(Duration.ZERO);
            }
            if (left <= 0) {
                return;
            }
        }
    }

    /** The user changes the app's permissions on its settings screen (background location, notifications). */
    public void setPermissions(boolean grant, String... permissions) {
        if (grant) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        } else {
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(permissions);
        }
        settle(Duration.ZERO);
    }

    /** The camera app: writes the JPEG (null cancels) to the output URI through the ContentResolver. */
    public void camera(byte[] jpeg) throws Exception {
        Intent request = this.cameraRequest;
        if (request == null) {
            throw new IllegalStateException("The camera was not started.");
        }
        this.cameraRequest = null;
        int resultCode = Activity.RESULT_CANCELED;
        if (jpeg != null) {
            Uri output = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            try (OutputStream stream = this.activity.getContentResolver().openOutputStream(output)) {
                stream.write(jpeg);
            }
            resultCode = Activity.RESULT_OK;
        }
        // The replies owed now (the photo's) come from the app's executor: wait for them.
        List<Reply> owed = new ArrayList<>(this.pending.values());
        shadowOf(this.activity).receiveResult(request, resultCode, null);
        settle(Duration.ZERO);
        owed.forEach(this::await);
    }

    /**
     * Starts the driver API server on this machine (port 0: any free one) with the seed's state,
     * trusts its certificate as the device's trust store would, and sets it as the app's API origin.
     */
    public DriverApiServer startServer(String seed, int port) throws Exception {
        stopServer();
        this.server = DriverApiServer.start(Paths.get(seed), port);
        HttpsURLConnection.setDefaultSSLSocketFactory(this.server.trustingSocketFactory());
        ErrorGuard.configureApiOrigin(this.activity, this.server.origin);
        return this.server;
    }

    public void stopServer() {
        if (this.server != null) {
            this.server.stop();
            this.server = null;
        }
    }

    /** Destroys the activity (and stops the server). */
    public void quit() {
        stopServer();
        if (!this.activity.isDestroyed()) {
            this.controller.pause().stop().destroy();
        }
        settle(Duration.ZERO);
    }

    /** The settings screens and the camera app, so that the app's intents resolve. */
    static void installOtherApps(Application app) {
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        packages.addActivityIfNotPresent(SETTINGS);
        for (String action : new String[]{"android.settings.LOCATION_SOURCE_SETTINGS", "android.settings.APP_NOTIFICATION_SETTINGS",
                "android.settings.CHANNEL_NOTIFICATION_SETTINGS"}) {
            IntentFilter filter = new IntentFilter(action);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            packages.addIntentFilterForActivity(SETTINGS, filter);
        }
        IntentFilter details = new IntentFilter("android.settings.APPLICATION_DETAILS_SETTINGS");
        details.addCategory(Intent.CATEGORY_DEFAULT);
        details.addDataScheme("package");
        packages.addIntentFilterForActivity(SETTINGS, details);
        packages.addActivityIfNotPresent(CAMERA);
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        packages.addIntentFilterForActivity(CAMERA, capture);
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException error) {
            Thread.currentThread().interrupt();
        }
    }
}
