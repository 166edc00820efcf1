/*
 * Connects a method channel to Android services for the driver app. onStateChanged receives each
 * call and checks its map arguments. It then answers at once, queues slow work on one background
 * executor through runOffMainThread, or opens a system screen whose answer arrives later.
 * Permission requests and camera capture never overlap: each one keeps its MethodResult in
 * pendingPermissionResult or pendingPhotoResult until it completes or dispose fails it. Tracking
 * starts by writing shared static fields on DriverLocationService and sending it a
 * foreground-service intent whose lease deadline is on the device's elapsed-realtime clock.
 */
package unnamed;

import android.app.NotificationManager;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

import pl.tallevan.driver.DriverLocationService;

/**
 * Implements CallHandler so the channel built in the constructor delivers every call to
 * onStateChanged. One instance serves one HostActivity and stops receiving calls once dispose
 * detaches the handler.
 */
public final class DriverNativeBridge
  implements CallHandler {
    /**
     * These request codes are distinct so that the code receiving permission and activity results
     * can tell which request finished. pendingPermissionRequestCode holds the permission code in
     * flight. requestPermissionsSafely also uses 7301 and 7303 to decide which "asked" flag it
     * stores.
     */
    private static final int LOCATION_REQUEST = 7301;
    private static final int BACKGROUND_LOCATION_REQUEST = 7302;
    private static final int NOTIFICATION_REQUEST = 7303;
    private static final int CAMERA_PERMISSION_REQUEST = 7304;
    private static final int CAMERA_CAPTURE_REQUEST = 7305;
    public final HostActivity activity;
    public final MethodChannel channel;
    public final SharedPreferences preferences;
    public final ExecutorService executor;
    public final Handler mainHandler;
    public final DriverNativeBridgeLifecycleCallbacks lifecycleCallbacks;
    /**
     * At most one of pendingPermissionResult and pendingPhotoResult is set at a time, because
     * requestPermissionsSafely and takePhoto both refuse to start while either is non-null. Each
     * holds the reply still owed to the caller until something answers it; dispose answers any
     * leftover reply with ACTIVITY_DESTROYED.
     */
    public MethodResult pendingPermissionResult;
    public MethodResult pendingPhotoResult;
    /**
     * Parsed document origin for the capture in progress. takePhoto sets it before any camera
     * permission request because launchCamera reads it later, and failPendingPhoto clears it.
     */
    public Origin pendingPhotoOrigin;
    /**
     * Set only after launchCamera has written the ledger entry and created the empty file. It
     * carries the content URI whose permission failPendingPhoto revokes.
     */
    public CaptureRef pendingCapture;
    public int pendingPermissionRequestCode;
    /**
     * Starts from window focus and the finishing state; ensureAppVisible reads it, and no code in
     * this class writes it after construction.
     */
    public boolean appVisible;
    /**
     * Guards dispose so its teardown runs once; a second call returns immediately.
     */
    public boolean disposed;

    /**
     * Every final field, including the executor and the preferences, is assigned before
     * setMethodCallHandler installs this handler, because calls can arrive from that point on. The
     * preference file stores the locationAsked and notificationsAsked flags that
     * buildPermissionState reads.
     */
    public DriverNativeBridge(HostActivity activity, EngineHandle binding) {
        this.activity = activity;
        this.channel = new MethodChannel(binding.executor.messenger, "tallevan.driver/native", DefaultHandler.INSTANCE);
        this.preferences = activity.getSharedPreferences("driver_permission_history", 0);
        this.appVisible = activity.hasWindowFocus() && !activity.isFinishing();
        this.mainHandler = new Handler(Looper.getMainLooper());
        // A single-thread executor runs runOffMainThread tasks one at a time in submission order.
        // Two storage operations from successive calls therefore never run at the same time.
        this.executor = Executors.newSingleThreadExecutor();
        this.lifecycleCallbacks = new DriverNativeBridgeLifecycleCallbacks(this);
        this.channel.setMethodCallHandler(this);
        activity.getApplication().registerActivityLifecycleCallbacks(this.lifecycleCallbacks);
    }

    /**
     * Returns the call's arguments only when they are a Map. For null or any other type, such as a
     * bare String, it calls throwWithCode with INVALID_ARGUMENT. The trailing return only stops
     * execution in case that helper returns.
     */
    public static Map<?, ?> argumentsMap(ChannelHolder call) {
        Object arguments = call.arguments;
        Map<?, ?> map;
        if (arguments instanceof Map) {
            map = (Map<?, ?>) arguments;
        } else {
            map = null;
        }
        if (map != null) {
            return map;
        }
        ThrowHelper.throwWithCode("INVALID_ARGUMENT", "A map of arguments is required.");
        return null;
    }

    /**
     * Entry point for the plain startTracking call. It passes false, so startServerTracking skips
     * the key whitelist, the background-permission check, the 15-minute lease cap and the
     * server-context record.
     */
    public static void startTracking(DriverNativeBridge bridge, Map<?, ?> arguments, MethodResult result) throws RequestException {
        bridge.startServerTracking(arguments, result, false);
    }

    /**
     * Chooses the app-state store from the optional stateNamespace key. A null map, or a map
     * without that key, uses "sandbox". A key that is present but not a String, including a null
     * value, fails with INVALID_APP_STATE_NAMESPACE. For example, {} resolves to the sandbox store
     * while {stateNamespace: 5} fails.
     */
    public final AppStateStore resolveAppState(Map<?, ?> arguments) {
        Object namespaceValue = arguments;
        if (arguments == null || !((Map) namespaceValue).containsKey("stateNamespace")) {
            namespaceValue = "sandbox";
        } else {
            namespaceValue = ((Map) namespaceValue).get("stateNamespace");
        }
        Object object;
        if (namespaceValue instanceof String) {
            object = (String) namespaceValue;
        } else {
            object = null;
        }
        String namespace = (String) object;
        if (namespace != null) {
            return ContextCodec.appStateStore(this.activity, namespace);
        } else {
            ThrowHelper.throwWithCode("INVALID_APP_STATE_NAMESPACE", "The application state namespace is unsupported.");
            return null;
        }
    }

    /**
     * Teardown runs in a fixed order. It marks the bridge disposed, tells LocationServiceControl
     * the activity is no longer in the foreground, detaches the channel so no new calls arrive,
     * and unregisters the callbacks. It then answers any waiting permission or photo reply with
     * ACTIVITY_DESTROYED so no caller waits forever, and finally stops the executor.
     */
    public final void dispose() {
        if (this.disposed) {
            return;
        } else {
            this.disposed = true;
        }
        DriverSupport.setForegroundActivity(this.activity, false);
        this.channel.setMethodCallHandler(null);
        this.activity.getApplication().unregisterActivityLifecycleCallbacks(this.lifecycleCallbacks);
        MethodResult permissionResult = this.pendingPermissionResult;
        if (permissionResult != null) {
            permissionResult.error((Object) null, "ACTIVITY_DESTROYED", "The permission screen closed; check the permission state after reopening.");
        }
        this.pendingPermissionResult = null;
        this.pendingPermissionRequestCode = 0;
        MethodResult photoResult = this.pendingPhotoResult;
        if (photoResult != null) {
            photoResult.error((Object) null, "ACTIVITY_DESTROYED", "Recover saved photo drafts after reopening the application.");
        }
        this.pendingPhotoResult = null;
        // shutdown lets already queued tasks finish but refuses new ones; any later execute call
        // throws RejectedExecutionException.
        this.executor.shutdown();
    }

    @Override
    public final void onStateChanged(ChannelHolder call, MethodResult result) {
        RequestException typedError;
        Object arguments = call.arguments;
        Context appContext = this.activity;
        // Only exceptions thrown on this thread reach the catch blocks below. Work given to
        // runOffMainThread runs later on the executor, and that task sends its own reply.
        try {
            photoDrafts: {
                // The switch compares String.hashCode values and then confirms with equals. A
                // different name whose hash collides with a case breaks out of the switch and gets
                // notImplemented.
                switch (((String) call.method).hashCode()) {
                    case -1741922868: {
                        if (!((String) call.method).equals("locationEnabled")) {
                            break;
                        }
                        result.success(Boolean.valueOf(DriverSupport.isLocationEnabled(appContext)));
                        return;
                    }
                    case -1632610302: {
                        if (!((String) call.method).equals("permissionState")) {
                            break;
                        }
                        result.success(buildPermissionState());
                        return;
                    }
                    case -1187577786: {
                        if (!((String) call.method).equals("listPhotoDrafts")) {
                            break;
                        }
                        // Leaves the labeled block rather than the switch. This skips
                        // notImplemented and runs the shared photo-draft code that follows the
                        // block.
                        break photoDrafts;
                    }
                    case -923569447: {
                        if (!((String) call.method).equals("storeDocumentBlob")) {
                            break;
                        }
                        // Every argument is checked before anything is queued. origin must be a
                        // nested map, draftId a string and bytes a byte[]. A missing or wrongly
                        // typed value fails here with INVALID_ARGUMENT and storage is never
                        // touched.
                        Map<?, ?> map = argumentsMap(call);
                        Object originValue = map.get("origin");
                        Map<?, ?> originMap = originValue instanceof Map ? (Map<?, ?>) originValue : null;
                        if (originMap == null) {
                            throw new RequestException("INVALID_ARGUMENT", "An immutable document origin is required.");
                        }
                        Origin origin = ArgumentParser.parseDocumentOrigin(originMap);
                        String draftId = DriverSupport.requireIdentifier(map.get("draftId"), "draftId");
                        String documentName = DriverSupport.requireSimpleFileName(map.get("name"));
                        Object bytes = map.get("bytes");
                        if (!(bytes instanceof byte[])) {
                            bytes = null;
                        }
                        byte[] bytesArray = (byte[]) bytes;
                        if (bytesArray == null) {
                            throw new RequestException("INVALID_ARGUMENT", "Document bytes must be Uint8List.");
                        }
                        // The write runs on the executor. DocumentBlobWriteTask receives the
                        // bridge and the values already parsed above.
                        runOffMainThread(result, new DocumentBlobWriteTask(this, origin, draftId, documentName, bytesArray));
                        return;
                    }
                    case -821636766: {
                        if (!((String) call.method).equals("openLocationSettings")) {
                            break;
                        }
                        // Visibility is checked first, so a hidden app never opens settings. When
                        // no activity handles the action, the call fails with SETTINGS_UNAVAILABLE
                        // instead of startActivity throwing.
                        ensureAppVisible();
                        Intent locationIntent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
                        if (locationIntent.resolveActivity(appContext.getPackageManager()) == null)
                            throw new RequestException("SETTINGS_UNAVAILABLE", "Android cannot open location settings on this device.");
                        appContext.startActivity(locationIntent);
                        // The reply is the one-entry map {opened: true}. pairOf takes the value
                        // first and the key second, which is how every use in this file reads.
                        result.success(MapBuilders.singletonMap(BaseTask.pairOf(Boolean.TRUE, "opened")));
                        return;
                    }
                    case -699709517: {
                        if (!((String) call.method).equals("clearSessionCredentials")) {
                            break;
                        }
                        Map<?, ?> map = argumentsMap(call);
                        // The last SessionOperation argument selects the operation, matching the
                        // four session cases: 0 here for clear, 1 for refresh, 2 for read and 3
                        // for replace.
                        runOffMainThread(result, new SessionOperation(this, map, 0));
                        return;
                    }
                    case -689638417: {
                        if (!((String) call.method).equals("writeAppState")) {
                            break;
                        }
                        // Accepts either a bare JSON string or a map whose "json" entry is a
                        // string; anything else fails with INVALID_ARGUMENT.
                        Object json = arguments instanceof String ? arguments : null;
                        if (json == null) {
                            Map m = arguments instanceof Map ? (Map) arguments : null;
                            Object jsonObj = m != null ? m.get("json") : null;
                            json = jsonObj instanceof String ? (String) jsonObj : null;
                            if (json == null) {
                                throw new RequestException("INVALID_ARGUMENT", "A JSON string is required.");
                            }
                        }
                        // The limit is 2,097,152 bytes (2 MiB), checked on the UTF-8 encoding
                        // before parsing, so an oversized payload never becomes a JSONObject. For
                        // example, 1,000,000 two-byte characters make 2,000,000 bytes, which
                        // passes.
                        byte[] jsonBytes = ((String) json).getBytes(StandardCharsets.UTF_8);
                        if (jsonBytes.length > 2097152) {
                            throw new RequestException("APP_STATE_TOO_LARGE", "Application metadata exceeds its bounded storage limit.");
                        }
                        // Parsing also requires the text to be a JSON object. A JSONException here
                        // falls to the generic catch and is reported as NATIVE_OPERATION_FAILED.
                        JSONObject root = new JSONObject((String) json);
                        // rejectSensitiveKeys receives a fixed set of credential-like key names,
                        // the parsed tree and a starting depth of 0. This runs before the write is
                        // queued, so an exception here stops the store.
                        ContextCodec.rejectSensitiveKeys(DriverSupport.setOf(new String[]{"password", "otp", "smscode", "accesstoken", "refreshtoken", "authorization", "privatekey", "secret", "pin"}), root, 0);
                        // A bare string argument passes null to resolveAppState and so always
                        // lands in the sandbox namespace; only a map argument can name another
                        // namespace. The bytes queued are the same UTF-8 bytes that passed the
                        // size check.
                        runOffMainThread(result, new CaptureRecoveryTask(1, resolveAppState(arguments instanceof Map ? (Map<?, ?>) arguments : null), jsonBytes));
                        return;
                    }
                    case -374320391: {
                        if (!((String) call.method).equals("cleanupConfirmedHistory")) {
                            break;
                        }
                        // Requires a visible app and a null argument. Any argument, even an empty
                        // map, fails with INVALID_RETENTION_REQUEST before ReceiptSyncTask mode 0
                        // is queued.
                        ensureAppVisible();
                        if (arguments != null)
                            throw new RequestException("INVALID_RETENTION_REQUEST", "History cleanup takes no caller evidence.");
                        runOffMainThread(result, new ReceiptSyncTask(this, 0));
                        return;
                    }
                    case -290532283: {
                        if (!((String) call.method).equals("cancelDriverHttpRequest")) {
                            break;
                        }
                        // Runs on this thread, unlike driverHttpRequest, and replies with whatever
                        // cancelRequest returns.
                        result.success(DriverApiRequests.cancelRequest(argumentsMap(call)));
                        return;
                    }
                    case -290304346: {
                        if (!((String) call.method).equals("readAppState")) {
                            break;
                        }
                        // A null argument is allowed and selects the sandbox store. A non-null
                        // argument that is not a map fails inside argumentsMap.
                        Map<?, ?> stateArgs = arguments == null ? null : argumentsMap(call);
                        runOffMainThread(result, new ReadTask(1, resolveAppState(stateArgs)));
                        return;
                    }
                    case -56864226: {
                        if (!((String) call.method).equals("readLocationSamples")) {
                            break;
                        }
                        Map<?, ?> map = argumentsMap(call);
                        Object ctxValue = map.get("context");
                        Map<?, ?> ctx = ctxValue instanceof Map ? (Map<?, ?>) ctxValue : null;
                        // The location context may be nested under "context" or be the top-level
                        // map itself; the nested form is used whenever it is a map.
                        LocationContext context = ContextCodec.parseLocationContext(ctx != null ? ctx : map);
                        Object limitObj = map.get("limit");
                        long limit;
                        // A missing limit defaults to 100. The range test accepts 1 through 100
                        // inclusive, which also keeps the int cast from overflowing. For example,
                        // 0 or 101 fails, while 100 passes 100 to readSamples.
                        if (limitObj != null) {
                            limit = ArgumentParser.requireLong(limitObj, "limit");
                        } else {
                            limit = 100L;
                        }
                        if (1L <= limit && 101L > limit) {
                            result.success(new LocationSamples(appContext).readSamples(context, (int) limit));
                            return;
                        }
                        throw new RequestException("INVALID_ARGUMENT", "limit must be between 1 and 100.");
                    }
                    case 97216729: {
                        if (!((String) call.method).equals("stopTracking")) {
                            break;
                        }
                        // Unlike most cases, any non-map argument, including null, is treated as
                        // an empty map. stopTracking with no arguments therefore passes a null
                        // context. A "context" key that exists but is not a map is rejected rather
                        // than ignored.
                        Map<?, ?> payload = arguments instanceof Map ? (Map<?, ?>) arguments : null;
                        if (payload == null) payload = Collections.emptyMap();
                        Object rawCtxValue = payload.get("context");
                        Map<?, ?> rawCtx = rawCtxValue instanceof Map ? (Map<?, ?>) rawCtxValue : null;
                        if (payload.containsKey("context") && rawCtx == null) {
                            throw new RequestException("INVALID_CONTEXT", "A stop context must be a complete map.");
                        }
                        LocationContext stopCtx = rawCtx != null ? ContextCodec.parseLocationContext(rawCtx) : null;
                        // Replies with the stop call's own return value under "applied" and a
                        // fresh trackingState under "tracking".
                        result.success(MapBuilders.linkedMapOf(BaseTask.pairOf(DriverSupport.stopTracking(appContext, stopCtx), "applied"), BaseTask.pairOf(DriverSupport.getStatusSnapshot(), "tracking")));
                        return;
                    }
                    case 195098468: {
                        if (!((String) call.method).equals("requestLocation")) {
                            break;
                        }
                        requestLocationPermission(result);
                        return;
                    }
                    case 210996302: {
                        if (!((String) call.method).equals("readPhotoDrafts")) {
                            break;
                        }
                        break photoDrafts;
                    }
                    case 216926908: {
                        if (!((String) call.method).equals("readSessionCredentials")) {
                            break;
                        }
                        Map<?, ?> map = argumentsMap(call);
                        runOffMainThread(result, new SessionOperation(this, map, 2));
                        return;
                    }
                    case 271095898: {
                        if (!((String) call.method).equals("replaceSessionCredentials")) {
                            break;
                        }
                        Map<?, ?> map = argumentsMap(call);
                        runOffMainThread(result, new SessionOperation(this, map, 3));
                        return;
                    }
                    case 338563207: {
                        if (!((String) call.method).equals("clearLocationSamples")) {
                            break;
                        }
                        Map<?, ?> map = argumentsMap(call);
                        // throughSequence is required and must be zero or more, so -1 fails here.
                        // The reply carries removeThrough's return value as "removed".
                        long throughSequence = ArgumentParser.requireLong(map.get("throughSequence"), "throughSequence");
                        if (throughSequence < 0L) {
                            throw new RequestException("INVALID_ARGUMENT", "throughSequence must not be negative.");
                        }
                        LocationSamples repository = new LocationSamples(appContext);
                        Object ctxValue = map.get("context");
                        Map<?, ?> ctx = ctxValue instanceof Map ? (Map<?, ?>) ctxValue : null;
                        // Resolves the context the same way as readLocationSamples: a nested
                        // "context" map if one is present, otherwise the whole argument map.
                        LocationContext context = ContextCodec.parseLocationContext(ctx != null ? ctx : map);
                        result.success(MapBuilders.singletonMap(BaseTask.pairOf(repository.removeThrough(context, throughSequence), "removed")));
                        return;
                    }
                    case 347240634: {
                        if (!((String) call.method).equals("openAppSettings")) {
                            break;
                        }
                        // openAppSettings checks visibility itself and fails when settings cannot
                        // open, so the success reply below is sent only after the intent started.
                        openAppSettings();
                        result.success(MapBuilders.singletonMap(BaseTask.pairOf(Boolean.TRUE, "opened")));
                        return;
                    }
                    case 457367448: {
                        if (!((String) call.method).equals("openNotificationSettings")) {
                            break;
                        }
                        ensureAppVisible();
                        NotificationManager manager = (NotificationManager) appContext.getSystemService("notification");
                        // Open the channel page only when notifications are allowed but the tracking channel is off.
                        Intent notificationIntent = manager.areNotificationsEnabled() && (Build.VERSION.SDK_INT < 33 || hasPermission("android.permission.POST_NOTIFICATIONS")) && !DriverSupport.isNotificationChannelEnabled(appContext) ? new Intent("android.settings.CHANNEL_NOTIFICATION_SETTINGS").putExtra("android.provider.extra.APP_PACKAGE", appContext.getPackageName()).putExtra("android.provider.extra.CHANNEL_ID", "tallevan_driver_location") : new Intent("android.settings.APP_NOTIFICATION_SETTINGS").putExtra("android.provider.extra.APP_PACKAGE", appContext.getPackageName());
                        // If the chosen notification screen cannot be resolved, it falls back to
                        // the app details screen, which can itself fail with SETTINGS_UNAVAILABLE.
                        if (notificationIntent.resolveActivity(appContext.getPackageManager()) != null) {
                            appContext.startActivity(notificationIntent);
                        } else {
                            openAppSettings();
                        }
                        result.success(MapBuilders.singletonMap(BaseTask.pairOf(Boolean.TRUE, "opened")));
                        return;
                    }
                    case 476295833: {
                        if (!((String) call.method).equals("requestNotifications")) {
                            break;
                        }
                        requestNotificationPermission(result);
                        return;
                    }
                    case 722256286: {
                        if (!((String) call.method).equals("startServerTrackingMonitor")) {
                            break;
                        }
                        // Only the four listed keys are allowed. Any other key fails with
                        // INVALID_CONTEXT before the API origin is configured.
                        Map<?, ?> map = argumentsMap(call);
                        Set<?> keys = map.keySet();
                        if (keys == null || !keys.isEmpty()) {
                            for (Object key : keys) {
                                if (!ListJoiner.contains(DriverSupport.setOf(new String[]{"apiOrigin", "workspaceScope", "notificationTitle", "notificationText"}), key)) {
                                    throw new RequestException("INVALID_CONTEXT", "The server monitor requires a workspace and no credentials.");
                                }
                            }
                        }
                        // The origin is configured before the permission branch runs, so it is
                        // applied even when the call ends as foreground_paused or with a
                        // permission error.
                        ErrorGuard.configureApiOrigin(appContext, map.get("apiOrigin"));
                        // Without background tracking ability, the call fails if the app is in the
                        // background or holds neither foreground location grant. If it is visible
                        // with a foreground grant, the call succeeds with status foreground_paused
                        // and starts nothing.
                        if (!DriverSupport.canRunInBackground(appContext)) {
                            if (!DriverSupport.isServiceActive() || !hasPermission("android.permission.ACCESS_FINE_LOCATION") && !hasPermission("android.permission.ACCESS_COARSE_LOCATION")) {
                                throw new RequestException("LOCATION_PERMISSION_DENIED", "Location permission is required while the application is visible.");
                            } else {
                                result.success(MapBuilders.linkedMapOf(BaseTask.pairOf("foreground_paused", "status"), BaseTask.pairOf(DriverSupport.getStatusSnapshot(), "tracking")));
                                return;
                            }
                        } else {
                            Object scopeValue = map.get("workspaceScope");
                            Map<?, ?> scope = scopeValue instanceof Map ? (Map<?, ?>) scopeValue : null;
                            if (scope == null) {
                                throw new RequestException("INVALID_CONTEXT", "The complete workspace scope is required.");
                            } else {
                                // A repeat call for the same scope starts nothing: when
                                // isMonitoring already reports the scope, the visibility check and
                                // the start are both skipped, yet the reply still says monitoring.
                                if (!DriverSupport.isServerMonitorRunning(appContext, scope)) {
                                    ensureAppVisible();
                                    Object titleObj = map.get("notificationTitle");
                                    String noticeTitle = titleObj instanceof String ? (String) titleObj : null;
                                    Object textObj = map.get("notificationText");
                                    String noticeText = textObj instanceof String ? (String) textObj : null;
                                    DriverSupport.startServerMonitor(appContext, scope, noticeTitle, noticeText);
                                }
                                result.success(MapBuilders.linkedMapOf(BaseTask.pairOf("monitoring", "status"), BaseTask.pairOf(DriverSupport.getStatusSnapshot(), "tracking")));
                                return;
                            }
                        }
                    }
                    case 1160227695: {
                        if (!((String) call.method).equals("readSessionMetadata")) {
                            break;
                        }
                        // Has no argument check; ReceiptSyncTask mode 1 runs on the executor.
                        runOffMainThread(result, new ReceiptSyncTask(this, 1));
                        return;
                    }
                    case 1250556956: {
                        if (!((String) call.method).equals("startServerTracking")) {
                            break;
                        }
                        // true selects server mode, which adds the stricter checks inside
                        // startServerTracking.
                        startServerTracking(argumentsMap(call), result, true);
                        return;
                    }
                    case 1258110879: {
                        if (!((String) call.method).equals("driverHttpRequest")) {
                            break;
                        }
                        // createRequest builds the request on this thread, so its failures are
                        // reported before ReadTask mode 0 is queued.
                        ServerRequest serverRequest = DriverApiRequests.createRequest(appContext, argumentsMap(call));
                        runOffMainThread(result, new ReadTask(0, serverRequest));
                        return;
                    }
                    case 1397605689: {
                        if (!((String) call.method).equals("startTracking")) {
                            break;
                        }
                        startTracking(this, argumentsMap(call), result);
                        return;
                    }
                    case 1440156507: {
                        if (!((String) call.method).equals("openBackgroundSettings")) {
                            break;
                        }
                        openBackgroundLocationSettings(result);
                        return;
                    }
                    case 1484838379: {
                        if (!((String) call.method).equals("takePhoto")) {
                            break;
                        }
                        takePhoto(argumentsMap(call), result);
                        return;
                    }
                    case 1488022542: {
                        if (!((String) call.method).equals("readDocumentBlob")) {
                            break;
                        }
                        // Needs a nested origin map and a string blobId. Both are parsed here,
                        // then DocumentBlobReadTask runs on the executor with a final argument of
                        // 1.
                        Map<?, ?> map = argumentsMap(call);
                        Object originValue = map.get("origin");
                        Map<?, ?> originMap = originValue instanceof Map ? (Map<?, ?>) originValue : null;
                        if (originMap == null) {
                            throw new RequestException("INVALID_ARGUMENT", "The original document context is required.");
                        }
                        Origin origin = ArgumentParser.parseDocumentOrigin(originMap);
                        String blobId = DriverSupport.requireIdentifier(map.get("blobId"), "blobId");
                        runOffMainThread(result, new DocumentBlobReadTask(this, origin, blobId, 1));
                        return;
                    }
                    case 1725652161: {
                        if (!((String) call.method).equals("refreshSessionCredentials")) {
                            break;
                        }
                        Map<?, ?> map = argumentsMap(call);
                        runOffMainThread(result, new SessionOperation(this, map, 1));
                        return;
                    }
                }
                // Reached for unknown names and for hash matches whose equals check failed.
                result.notImplemented();
                return;
            }
            // Shared by listPhotoDrafts and readPhotoDrafts.
            Map<?, ?> map = argumentsMap(call);
            // Both photo-draft names queue CaptureRecoveryTask mode 2 with the parsed origin, so
            // the two names behave identically.
            Object originValue = map.get("origin");
            Map<?, ?> originMap = originValue instanceof Map ? (Map<?, ?>) originValue : null;
            if (originMap == null) {
                throw new RequestException("INVALID_ARGUMENT", "The original document context is required.");
            }
            Origin origin = ArgumentParser.parseDocumentOrigin(originMap);
            runOffMainThread(result, new CaptureRecoveryTask(2, this, origin));
            return;
        } catch (RequestException e) {
            typedError = e;
        } catch (SecurityException e) {
            result.error((Object) null, "PERMISSION_DENIED", "Android denied this operation.");
            return;
        } catch (Exception e) {
            result.error((Object) null, "NATIVE_OPERATION_FAILED", "The Android operation could not be completed.");
            return;
        }
        result.error((Object) null, typedError.code, typedError.getMessage());
    }

    /**
     * Checks a tracking request and starts DriverLocationService. Server mode additionally
     * configures the API origin, allows only seven keys, and requires a nested context map and
     * background-capable permissions. It also caps the lease at 15 minutes and records the
     * context. Both modes then need a foreground location grant, location turned on and a positive
     * remaining lease. Every failure ends through throwWithCode.
     */
    public final void startServerTracking(Map<?, ?> arguments, MethodResult result, boolean serverTracking) throws RequestException {
        ensureAppVisible();
        if (serverTracking) {
            ErrorGuard.configureApiOrigin(this.activity, arguments.get("apiOrigin"));
            // Any key outside the seven allowed names ends the call with INVALID_CONTEXT.
            Set<?> keys = arguments.keySet();
            if (keys == null || !keys.isEmpty()) {
                for (Object key : keys) {
                    if (!DriverSupport.setOf(new String[]{"apiOrigin", "context", "leaseEndsAtMillis", "serverNowMillis", "leaseAgeMillis", "notificationTitle", "notificationText"}).contains(key)) {
                        ThrowHelper.throwWithCode("INVALID_CONTEXT", "Server tracking requires a scoped context and no credentials in its arguments.");
                        return;
                    }
                }
            }
            // Server mode needs the context nested as a map. Plain mode also accepts context
            // fields at the top level, as the fallback below shows.
            if (arguments.get("context") instanceof Map) {
                if (DriverSupport.canRunInBackground(this.activity)) {
                    // Permissions are valid.
                } else {
                    ThrowHelper.throwWithCode("LOCATION_PERMISSION_DENIED", "Background location and visible notifications are required for continuous server tracking.");
                    return;
                }
            } else {
                ThrowHelper.throwWithCode("INVALID_CONTEXT", "Server tracking requires a scoped context and no credentials in its arguments.");
                return;
            }
        }
        Object contextValue = arguments.get("context");
        Map<?, ?> contextMap = contextValue instanceof Map ? (Map<?, ?>) contextValue : null;
        if (contextMap == null) {
            contextMap = arguments;
        }
        LocationContext locationContext = ContextCodec.parseLocationContext(contextMap);
        // A different context replaces whatever is currently tracked.
        if (DriverLocationService.pendingState != null && !Objects.equals(DriverLocationService.pendingState, locationContext.id)) {
            DriverSupport.stopTracking(this.activity, null);
        }
        // Only server mode records the context with ErrorGuard. It does so before the permission
        // and lease checks, and after any different tracked context was stopped.
        if (serverTracking) ErrorGuard.recordServerContext(this.activity, locationContext);
        boolean hasFineLoc = this.hasPermission("android.permission.ACCESS_FINE_LOCATION");
        boolean hasCoarseLoc = this.hasPermission("android.permission.ACCESS_COARSE_LOCATION");
        // Either foreground grant is enough to continue; background access was checked only in
        // server mode above.
        if (hasFineLoc || hasCoarseLoc) {
            if (DriverSupport.isLocationEnabled(this.activity)) {
                // leaseEndsAtMillis and serverNowMillis are read from the top level first, then
                // from the context map. leaseAgeMillis is read only from the top level and
                // defaults to 0.
                Object deadlineValue = arguments.get("leaseEndsAtMillis");
                if (deadlineValue == null) {
                    deadlineValue = contextMap.get("leaseEndsAtMillis");
                }
                long durableDeadline = ArgumentParser.requireLong(deadlineValue, "leaseEndsAtMillis");
                Object nowValue = arguments.get("serverNowMillis");
                if (nowValue == null) {
                    nowValue = contextMap.get("serverNowMillis");
                }
                long serverNow = ArgumentParser.requireLong(nowValue, "serverNowMillis");
                Object ageValue = arguments.get("leaseAgeMillis");
                if (ageValue == null) {
                    ageValue = Long.valueOf(0L);
                }
                long transportAge = ArgumentParser.requireLong(ageValue, "leaseAgeMillis");
                // The deadline and server time must be positive and the transport age not
                // negative; otherwise the call fails with INVALID_LEASE. Overflow in the
                // subtraction fails the same way.
                if (durableDeadline > 0L && serverNow > 0L && transportAge >= 0L) {
                    long remainingLifetime;
                    try {
                        // Remaining lease time on the server clock, less the time spent in transport.
                        remainingLifetime = Math.subtractExact(Math.subtractExact(durableDeadline, serverNow), transportAge);
                    } catch (ArithmeticException overflow) {
                        ThrowHelper.throwWithCode("INVALID_LEASE", "The lease duration is invalid.");
                        return;
                    }
                    // For example, leaseEndsAtMillis 1,000,600,000, serverNowMillis 1,000,000,000
                    // and leaseAgeMillis 1,500 leave 598,500 ms, which is under the server-mode
                    // cap of 900,000 ms (15 minutes). A result of zero or less reports
                    // LEASE_EXPIRED.
                    if (remainingLifetime > 0L) {
                        if (serverTracking && remainingLifetime > 900000L) {
                            ThrowHelper.throwWithCode("INVALID_LEASE", "A bounded server tracking lease is required.");
                            return;
                        }
                        long localDeadline;
                        try {
                            // Moves the lease from the server clock to the device's
                            // elapsed-realtime clock, which is not affected by wall-clock changes.
                            // With elapsedRealtime at 5,000,000, the example above gives a
                            // deadline of 5,598,500.
                            localDeadline = Math.addExact(SystemClock.elapsedRealtime(), remainingLifetime);
                        } catch (ArithmeticException overflow) {
                            ThrowHelper.throwWithCode("INVALID_LEASE", "The lease duration is invalid.");
                            return;
                        }
                        Context appContext = this.activity;
                        Object titleObj = arguments.get("notificationTitle");
                        String noticeTitle = titleObj instanceof String ? (String) titleObj : null;
                        Object textObj = arguments.get("notificationText");
                        String noticeText = textObj instanceof String ? (String) textObj : null;
                        // The same lease may not be stretched by a later start.
                        if (Objects.equals(DriverLocationService.lastLabel, locationContext.id) && DriverLocationService.lastStartMillis == durableDeadline) {
                            // For example, an earlier start with the same context and durable
                            // deadline stored 5,500,000. A retry that computes 5,598,500 keeps
                            // 5,500,000.
                            localDeadline = Math.min(DriverLocationService.lastStopMillis, localDeadline);
                        }
                        // The clamped deadline may already be past, for instance when a retry
                        // arrives after the stored stop time. That case reports LEASE_EXPIRED
                        // instead of starting.
                        if (localDeadline > SystemClock.elapsedRealtime()) {
                            // These static fields remember this lease for the clamp above. They
                            // are written before the queue check, so they stay set even when that
                            // check fails.
                            DriverLocationService.lastLabel = locationContext.id;
                            DriverLocationService.lastStartMillis = durableDeadline;
                            DriverLocationService.lastStopMillis = localDeadline;
                            try {
                                // If the sample queue cannot be prepared, tracking for this
                                // context is stopped and the original RequestException goes back to
                                // the caller.
                                new LocationSamples(appContext).ensureQueueReady(locationContext);
                            } catch (RequestException queueError) {
                                DriverSupport.stopTracking(appContext, locationContext);
                                throw queueError;
                            }
                            // Each start takes a new number from the shared generation counter and
                            // sends it in the intent. The status becomes "starting" and the last
                            // error code is cleared. lastFailure is kept only when this context
                            // was already the pending one.
                            long generation = DriverLocationService.generationCounter.incrementAndGet();
                            boolean sameContext = Objects.equals(DriverLocationService.pendingState, locationContext.id);
                            DriverLocationService.pendingState = locationContext.id;
                            DriverLocationService.status = "starting";
                            DriverLocationService.lastErrorCode = null;
                            if (!sameContext) DriverLocationService.lastFailure = null;
                            // The intent carries the generation, the serialized context, the
                            // elapsed-realtime deadline and the mode flag. Blank notification
                            // texts are left out; non-blank ones go through HeaderParser.take with
                            // 80 and 200.
                            Intent serviceIntent = new Intent(appContext, DriverLocationService.class).setAction("pl.tallevan.driver.START_LOCATION").putExtra("generation", generation).putExtra("context", locationContext.serialized).putExtra("deadlineElapsed", localDeadline).putExtra("serverTracking", serverTracking);
                            if (noticeTitle != null && !HeaderParser.isBlank(noticeTitle)) serviceIntent.putExtra("notificationTitle", HeaderParser.take(noticeTitle, 80));
                            if (noticeText != null && !HeaderParser.isBlank(noticeText)) serviceIntent.putExtra("notificationText", HeaderParser.take(noticeText, 200));
                            try {
                                // A failed start resets pendingState and sets a status. A
                                // SecurityException becomes permission_denied with
                                // LOCATION_PERMISSION_DENIED; any other exception becomes
                                // unavailable with SERVICE_START_REJECTED.
                                appContext.startForegroundService(serviceIntent);
                            } catch (SecurityException deniedError) {
                                DriverLocationService.pendingState = null;
                                DriverLocationService.status = "permission_denied";
                                ThrowHelper.throwWithCode("LOCATION_PERMISSION_DENIED", "Android did not allow the location service to start.");
                                return;
                            } catch (Exception rejectedError) {
                                DriverLocationService.pendingState = null;
                                DriverLocationService.status = "unavailable";
                                ThrowHelper.throwWithCode("SERVICE_START_REJECTED", "Android did not allow the foreground service to start.");
                                return;
                            }
                            // The reply reports "starting", not running. It includes the context
                            // as a map, the elapsed-realtime deadline and the current
                            // trackingState.
                            result.success(MapBuilders.linkedMapOf(new KeyValue("status", "starting"), new KeyValue("context", locationContext.toMap()), new KeyValue("leaseDeadlineElapsedMillis", localDeadline), new KeyValue("tracking", DriverSupport.getStatusSnapshot())));
                            return;
                        } else {
                            ThrowHelper.throwWithCode("LEASE_EXPIRED", "Refresh the authorized server context before collection.");
                            return;
                        }
                    } else {
                        ThrowHelper.throwWithCode("LEASE_EXPIRED", "The tracking lease has expired; refresh the authorized context.");
                        return;
                    }
                } else {
                    ThrowHelper.throwWithCode("INVALID_LEASE", "A finite server-issued lease is required.");
                    return;
                }
            } else {
                ThrowHelper.throwWithCode("LOCATION_DISABLED", "Enable location in Android settings before starting collection.");
                return;
            }
        } else {
            ThrowHelper.throwWithCode("LOCATION_PERMISSION_DENIED", "Location permission is required before starting collection.");
            return;
        }
    }

    /**
     * Starts a camera capture for a document origin. It refuses while any permission or photo
     * request is waiting. It then stores the result and origin, and either asks for the camera
     * permission or launches the camera at once. From that point, errors are not thrown:
     * failPendingPhoto clears the stored state and answers the result with an error code.
     */
    public final void takePhoto(final Map<?, ?> arguments, final MethodResult result) throws IOException, NoSuchAlgorithmException {
        this.ensureAppVisible();
        if (this.pendingPhotoResult == null && this.pendingPermissionResult == null) {
            final Object originValue = arguments.get("origin");
            Map<?, ?> originMap = null;
            if (originValue instanceof Map) {
                originMap = (Map<?, ?>) originValue;
            }
            if (originMap != null) {
                final Origin origin = ArgumentParser.parseDocumentOrigin(originMap);
                this.pendingPhotoResult = result;
                this.pendingPhotoOrigin = origin;
                try {
                    // The camera permission is requested only when the app's own manifest lists
                    // it, which is read from requestedPermissions. Otherwise the camera is
                    // launched directly.
                    PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 4096);
                    String[] requestedPermissions = packageInfo.requestedPermissions;
                    boolean usesCamera = requestedPermissions != null && Arrays.asList(requestedPermissions).contains("android.permission.CAMERA");
                    if (usesCamera && !hasPermission("android.permission.CAMERA")) {
                        // Calls the activity directly rather than requestPermissionsSafely, so
                        // pendingPermissionResult stays null and no "asked" flag is stored. The
                        // waiting photo result already marks the bridge busy.
                        activity.requestPermissions(new String[]{"android.permission.CAMERA"}, CAMERA_PERMISSION_REQUEST);
                    } else {
                        launchCamera();
                    }
                } catch (RequestException exception) {
                    // A RequestException keeps its own code; a null message is replaced with a
                    // fixed text.
                    String reason = exception.getMessage();
                    if (reason == null) reason = "Camera unavailable.";
                    failPendingPhoto(exception.code, reason);
                } catch (Exception exception) {
                    failPendingPhoto("CAMERA_UNAVAILABLE", "The camera could not be opened.");
                }
            } else {
                ThrowHelper.throwWithCode("INVALID_ARGUMENT", "An immutable document origin is required before capture.");
            }
        } else {
            ThrowHelper.throwWithCode("CAMERA_BUSY", "A system camera or permission request is already open.");
        }
    }

    /**
     * Creates a ledger entry and an empty private file for the capture, then starts the system
     * camera aimed at a content URI for that file. It needs pendingPhotoOrigin to be set and an
     * activity that resolves IMAGE_CAPTURE.
     */
    public final void launchCamera() throws IOException, JSONException, RequestException {
        Origin origin = this.pendingPhotoOrigin;
        if (origin != null) {
            Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
            if (intent.resolveActivity(activity.getPackageManager()) != null) {
                DocumentLedger store = new DocumentLedger(activity);
                Uri uri;
                CaptureRef capture;
                // The ledger read, the size check, the new entry and the file creation all happen
                // under DocumentLedger.LOCK, so other holders of that lock never see a half-updated
                // captures object.
                synchronized (DocumentLedger.LOCK) {
                    JSONObject ledger = store.readLedger();
                    JSONObject captures = ledger.getJSONObject("captures");
                    // Once 3000 or more captures are recorded, no entry is added and
                    // DOCUMENT_QUEUE_FULL is raised.
                    if (captures.length() >= 3000) {
                        throw new RequestException("DOCUMENT_QUEUE_FULL", "The camera draft queue is full.");
                    }
                    // One random UUID names both the ledger key and the file, <uuid>.jpg, in the
                    // captures directory. The URI authority is the package name plus
                    // ".driver.files", with the path captures/<uuid>.jpg.
                    String newCaptureId = UUID.randomUUID().toString();
                    String originalFilename = newCaptureId + ".jpg";
                    File originalFile = new File(ProfileInstallerCodec.getPendingCaptureFile(store.appContext), originalFilename);
                    uri = new Uri.Builder().scheme("content").authority(store.appContext.getPackageName() + ".driver.files")
                            .appendPath("captures").appendPath(originalFilename).build();
                    capture = new CaptureRef(newCaptureId, origin, originalFile, uri);
                    DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
                    format.setTimeZone(TimeZone.getTimeZone("UTC"));
                    // The request time is recorded in UTC with milliseconds and a literal Z.
                    // Locale.US keeps the digits independent of the device language.
                    String timestamp = format.format(new Date(System.currentTimeMillis()));
                    JSONObject originJson = new JSONObject().put("captureId", newCaptureId).put("origin", new JSONObject(origin.identity))
                            .put("filename", originalFilename).put("state", "camera_pending").put("requestedAt", timestamp);
                    captures.put(newCaptureId, originJson);
                    // The ledger, with the new entry in state camera_pending, is written before
                    // the directory and file are created.
                    store.writeLedger(ledger);
                    File cameraPath = originalFile.getParentFile();
                    if (!cameraPath.exists()) {
                        cameraPath = originalFile.getParentFile();
                        if (!cameraPath.mkdirs()) {
                            throw new RequestException("CAMERA_STORAGE_UNAVAILABLE", "Private camera storage is unavailable.");
                        }
                    }
                    // createNewFile returns false when the file already exists, and that counts as
                    // a failure here.
                    if (!originalFile.createNewFile()) {
                        throw new RequestException("CAMERA_STORAGE_UNAVAILABLE", "The original camera file could not be created.");
                    }
                }
                // Set only after the locked section succeeded, so a failure inside it leaves
                // pendingCapture null for failPendingPhoto.
                this.pendingCapture = capture;
                // The URI goes both in the output extra and in ClipData, together with flag value
                // 3. failPendingPhoto later passes the same value to revokeUriPermission.
                intent.putExtra("output", uri);
                intent.addFlags(3);
                intent.setClipData(ClipData.newRawUri("Document original", uri));
                activity.startActivityForResult(intent, CAMERA_CAPTURE_REQUEST);
            } else {
                ThrowHelper.throwWithCode("CAMERA_UNAVAILABLE", "No camera application is available.");
            }
        } else {
            ThrowHelper.throwWithCode("INVALID_CONTEXT", "The original document context is missing.");
        }
    }

    /**
     * Clears all photo state before answering, so the caller can start a new capture as soon as
     * the error arrives. Revoking the URI permission is best effort, and any exception from it is
     * ignored. With no waiting result, it only clears state.
     */
    public final void failPendingPhoto(String code, String message) {
        MethodResult pending = this.pendingPhotoResult;
        this.pendingPhotoResult = null;
        this.pendingPhotoOrigin = null;
        if (this.pendingCapture != null) {
            try {
                activity.revokeUriPermission(this.pendingCapture.uri, 3);
            } catch (Exception exception) {
            }
        }
        this.pendingCapture = null;
        if (pending != null) pending.error((Object) null, code, message);
    }

    /**
     * Background location requires a foreground grant first. On API 29 it is requested in-app; on
     * API 30 and later the app details screen opens and the reply holds opened plus the permission
     * state. Below API 29, or when it is already granted, the state is returned directly.
     */
    public final void openBackgroundLocationSettings(MethodResult result) {
        this.ensureAppVisible();
        if (this.hasPermission("android.permission.ACCESS_FINE_LOCATION") || this.hasPermission("android.permission.ACCESS_COARSE_LOCATION")) {
            if (Build.VERSION.SDK_INT >= 29 && !this.hasPermission("android.permission.ACCESS_BACKGROUND_LOCATION")) {
                if (Build.VERSION.SDK_INT == 29) {
                    this.requestPermissionsSafely(new String[]{"android.permission.ACCESS_BACKGROUND_LOCATION"}, BACKGROUND_LOCATION_REQUEST, result);
                } else {
                    openAppSettings();
                    result.success(MapBuilders.linkedMapOf(new KeyValue("opened", Boolean.TRUE), new KeyValue("permissionState", buildPermissionState())));
                }
            } else {
                result.success(buildPermissionState());
            }
        } else {
            ThrowHelper.throwWithCode("FOREGROUND_LOCATION_REQUIRED", "Allow foreground location before background location.");
        }
    }

    /**
     * Serves both as the openAppSettings channel action and as the fallback for notification
     * settings. It fails with SETTINGS_UNAVAILABLE when the app details screen cannot be resolved.
     */
    public final void openAppSettings() {
        this.ensureAppVisible();
        Context context = this.activity;
        Intent openSettings = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + context.getPackageName()));
        if (openSettings.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(openSettings);
        } else {
            ThrowHelper.throwWithCode("SETTINGS_UNAVAILABLE", "Android cannot open application settings on this device.");
        }
    }

    public final boolean hasPermission(String permission) {
        return this.activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Builds a snapshot of permission and settings state. "location" is precise, approximate or
     * denied, following the strongest grant held. Below API 29, backgroundLocation mirrors any
     * foreground grant; below API 33, notification permission counts as held.
     */
    public final Map buildPermissionState() {
        boolean hasFineLoc = this.hasPermission("android.permission.ACCESS_FINE_LOCATION");
        boolean hasCoarseLoc = this.hasPermission("android.permission.ACCESS_COARSE_LOCATION");
        Object notificationManagerService = this.activity.getSystemService("notification");
        NotificationManager notificationManager = (NotificationManager) notificationManagerService;
        boolean locationRationale = this.activity.shouldShowRequestPermissionRationale("android.permission.ACCESS_FINE_LOCATION");
        // The notification rationale is queried only on API 33 and later, where POST_NOTIFICATIONS
        // exists.
        boolean notificationRationale = Build.VERSION.SDK_INT >= 33 && this.activity.shouldShowRequestPermissionRationale("android.permission.POST_NOTIFICATIONS");
        boolean hasNotificationPermission = Build.VERSION.SDK_INT < 33 || this.hasPermission("android.permission.POST_NOTIFICATIONS");
        // "notifications" is true only when system notifications are on, the permission is held
        // and the tracking channel is enabled.
        boolean notificationsEnabled = notificationManager.areNotificationsEnabled() && hasNotificationPermission;
        boolean channelEnabled = DriverSupport.isNotificationChannelEnabled(this.activity);
        String locationAccuracy = hasFineLoc ? "precise" : hasCoarseLoc ? "approximate" : "denied";
        // locationSettingsRequired is true when fine location is missing, it was requested before
        // and no rationale is offered. For example, fine denied, locationAsked true and rationale
        // false give true. notificationSettingsRequired is true whenever the tracking channel is
        // off. It is also true when notifications are off and the OS is below API 33, the
        // permission is held, or it was asked before without a rationale.
        return MapBuilders.linkedMapOf(
                new KeyValue("location", locationAccuracy),
                new KeyValue("appVisible", DriverLocationService.appVisible),
                new KeyValue("fineLocation", Boolean.valueOf(hasFineLoc)),
                new KeyValue("coarseLocation", Boolean.valueOf(hasCoarseLoc)),
                new KeyValue("backgroundLocation", Boolean.valueOf(Build.VERSION.SDK_INT >= 29 ? this.hasPermission("android.permission.ACCESS_BACKGROUND_LOCATION") : hasFineLoc || hasCoarseLoc)),
                new KeyValue("notifications", Boolean.valueOf(notificationsEnabled && channelEnabled)),
                new KeyValue("notificationChannelEnabled", Boolean.valueOf(channelEnabled)),
                new KeyValue("locationEnabled", Boolean.valueOf(DriverSupport.isLocationEnabled(this.activity))),
                new KeyValue("locationRationale", Boolean.valueOf(locationRationale)),
                new KeyValue("locationSettingsRequired",
                        Boolean.valueOf(!hasFineLoc && this.preferences.getBoolean("locationAsked", false) && !locationRationale)),
                new KeyValue("notificationRationale", Boolean.valueOf(notificationRationale)),
                new KeyValue("notificationSettingsRequired",
                        Boolean.valueOf(!channelEnabled || (!notificationsEnabled && (Build.VERSION.SDK_INT < 33 || hasNotificationPermission || (this.preferences.getBoolean("notificationsAsked", false) && !notificationRationale))))),
                new KeyValue("backgroundPermissionOptionLabel",
                        Build.VERSION.SDK_INT >= 30
                                ? this.activity.getPackageManager().getBackgroundPermissionOptionLabel().toString()
                                : null),
                new KeyValue("elapsedRealtimeMillis", Long.valueOf(SystemClock.elapsedRealtime())),
                new KeyValue("tracking", DriverSupport.getStatusSnapshot())
        );
    }

    /**
     * Only the fine grant skips the request. An app holding only coarse location is asked for both
     * permissions again.
     */
    public final void requestLocationPermission(MethodResult result) {
        if (this.hasPermission("android.permission.ACCESS_FINE_LOCATION")) {
            result.success(buildPermissionState());
        } else this.requestPermissionsSafely(new String[]{"android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"}, LOCATION_REQUEST, result);
    }

    /**
     * Below API 33 there is no runtime notification permission to request, so the current state is
     * returned at once.
     */
    public final void requestNotificationPermission(MethodResult result) {
        if (Build.VERSION.SDK_INT < 33 || this.hasPermission("android.permission.POST_NOTIFICATIONS")) {
            result.success(buildPermissionState());
        } else {
            this.requestPermissionsSafely(new String[]{"android.permission.POST_NOTIFICATIONS"}, NOTIFICATION_REQUEST, result);
        }
    }

    /**
     * Stores the result and request code before calling requestPermissions. The "asked" flags are
     * written with apply only after that call returns. On any exception the stored state is reset
     * and the exception is rethrown to the dispatcher.
     */
    public final void requestPermissionsSafely(String[] permissions, int requestCode, MethodResult result) {
        this.ensureAppVisible();
        if (this.pendingPermissionResult == null && this.pendingPhotoResult == null) {
            this.pendingPermissionResult = result;
            this.pendingPermissionRequestCode = requestCode;
            try {
                activity.requestPermissions(permissions, requestCode);
                if (requestCode == LOCATION_REQUEST) this.preferences.edit().putBoolean("locationAsked", true).apply();
                if (requestCode == NOTIFICATION_REQUEST) this.preferences.edit().putBoolean("notificationsAsked", true).apply();
            } catch (Exception exception) {
                this.pendingPermissionResult = null;
                this.pendingPermissionRequestCode = 0;
                throw exception;
            }
        } else {
            ThrowHelper.throwWithCode("PERMISSION_REQUEST_BUSY", "A system permission or camera request is already open.");
        }
    }

    /**
     * Fails with APP_NOT_VISIBLE unless appVisible is set and the activity is neither finishing
     * nor destroyed.
     */
    public final void ensureAppVisible() {
        if (!this.appVisible || this.activity.isFinishing() || this.activity.isDestroyed()) {
            ThrowHelper.throwWithCode("APP_NOT_VISIBLE", "Open the driver application before requesting permission or starting tracking.");
        }
    }

    /**
     * Wraps the action, the bridge and the result in an OffThreadTask and queues it on the single
     * executor; the reply is left to that task.
     */
    public final void runOffMainThread(MethodResult result, Action action) {
        OffThreadTask runnable = new OffThreadTask(action, this, result);
        this.executor.execute(runnable);
    }
}
