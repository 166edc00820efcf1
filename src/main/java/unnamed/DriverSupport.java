/*
 * Static helpers that start and stop the location service, check the permissions and settings it
 * needs, and refresh stored credential sessions, along with utilities for arrays, sets, version
 * strings, file names and coroutine resumption. Service control works through static state on
 * DriverLocationService: the visible-activity registry, the visibility flag, the generation
 * counter, the pending state and the running instance, which these methods read and change
 * together. startServerMonitor stops any current tracking before it starts the service with a new
 * generation, and refreshSession holds LOCK from validation through the server call to the commit.
 */
package unnamed;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONObject;

import pl.tallevan.driver.DriverLocationService;

public abstract class DriverSupport {
    public static BasicMessageChannel sessionCache;
    /**
     * The zero-length result toObjectArray returns for an empty collection, so every such caller
     * gets the same instance.
     */
    public static final Object[] EMPTY_ARRAY = new Object[0];
    /**
     * The monitor refreshSession holds across its whole check, call and commit sequence, so two
     * refreshes that go through it run one after the other.
     */
    public static final Object LOCK = new Object();
    public static final BasicMessageChannel EMPTY_PAIR = new BasicMessageChannel((Object) null, (Object) null, (Object) null);
    public static final byte[] VERSION_015 = {48, 49, 53, 0};
    public static final byte[] VERSION_010 = {48, 49, 48, 0};
    public static final byte[] VERSION_009 = {48, 48, 57, 0};
    public static final byte[] VERSION_005 = {48, 48, 53, 0};
    public static final byte[] VERSION_001 = {48, 48, 49, 0};
    public static final byte[] ALT_VERSION_001 = {48, 48, 49, 0};
    public static final byte[] ALT_VERSION_002 = {48, 48, 50, 0};




    /**
     * A FailureResult carries a caught exception, which is rethrown unchecked; any other result
     * returns normally.
     */
    public static final void rethrowIfFailed(Object result) {
        if (result instanceof FailureResult) throw sneakyThrow(((FailureResult) result).exception);
    }


    /**
     * Copies a collection into a new Object array sized from size(), but the iterator decides the
     * real count: extra elements grow the array and a shorter run trims it, so the result holds
     * exactly what was iterated.
     */
    public static final Object[] toObjectArray(Collection collection) {

        int size = collection.size();

        if (size == 0) {
            return DriverSupport.EMPTY_ARRAY;
        }

        var iterator = collection.iterator();

        // An empty iterator despite a nonzero size still gives the shared empty array.
        if (!iterator.hasNext()) {
            return DriverSupport.EMPTY_ARRAY;
        }

        Object[] arr = new Object[size];
        int index = 0;


        while (true) {
            arr[index++] = iterator.next();

            if (index >= arr.length) {

                if (!iterator.hasNext()) {
                    return arr;
                }

                // Growth is about 1.5 times: index 4 gives 13 >>> 1 = 6. The unsigned shift keeps
                // the result right while 3 * index + 1 fits in 32 unsigned bits. When the new
                // capacity is not above index it is capped at 2147483645, and an array already
                // that long throws OutOfMemoryError.
                int newCapacity = ((index * 3) + 1) >>> 1;
                if (newCapacity <= index) {
                    if (index >= 2147483645) {
                        throw new OutOfMemoryError();
                    }
                    newCapacity = 2147483645;
                }
                arr = Arrays.copyOf(arr, newCapacity);
            } else if (!iterator.hasNext()) {
                // Fewer elements than size() reported: size 5 with 3 iterated returns a copy of
                // length 3.
                return Arrays.copyOf(arr, index);
            }
        }

    }


    /**
     * Follows the toArray(T[]) pattern. The prototype is filled when it is long enough; otherwise
     * a new array of its component type is made. As in toObjectArray, the result grows or is
     * trimmed to the iterator's real count.
     */
    public static final Object[] toTypedArray(Collection collection, Object[] prototype) {

        int size = collection.size();

        Object[] arr = prototype;

        if (size == 0) {

            // For an empty collection the prototype itself is returned, with its first slot set to
            // null to mark where the contents end.
            if (prototype.length > 0) {
                prototype[0] = null;
            }

        } else {

            var iterator = collection.iterator();

            if (!iterator.hasNext()) {

                if (prototype.length > 0) {
                    prototype[0] = null;
                }

            } else {

                if (size > prototype.length) {
                    // The array is created reflectively so it keeps the prototype's runtime type,
                    // so a String[] in gives a String[] out.
                    Object clazz = Array.newInstance(prototype.getClass().getComponentType(), size);
                    clazz.getClass();
                    arr = (Object[]) clazz;
                }

                int index = 0;

                while (true) {
                    arr[index++] = iterator.next();
                    if (index >= arr.length) {
                        if (!iterator.hasNext()) {
                            break;
                        }
                        int newCapacity = ((index * 3) + 1) >>> 1;
                        if (newCapacity <= index) {

                            if (index >= 2147483645) {
                                throw new OutOfMemoryError();
                            }

                            newCapacity = 2147483645;
                        }
                        arr = Arrays.copyOf(arr, newCapacity);
                    } else if (!iterator.hasNext()) {
                        // Inside the caller's array the slot after the last element is set to
                        // null: 2 elements in a length-5 array set index 2 to null. An array made
                        // here is trimmed to the count instead.
                        if (arr == prototype) {
                            prototype[index] = null;
                            break;
                        } else {
                            arr = Arrays.copyOf(arr, index);
                            break;
                        }
                    }
                }

            }

        }


        return arr;

    }

    /**
     * Accepts a name only without '/' (47), '\' (92) or any character below 32, and other than
     * "." or "..", so it cannot name a path into another directory.
     */
    public static final String requireSimpleFileName(Object value) {
        // The value is first checked by requireIdentifier under the argument name "name", so a
        // non-string, blank or over-160-character value fails there before these path checks.
        String requireIdentifier = DriverSupport.requireIdentifier(value, "name");
        if (!requireIdentifier.equals(".") && !requireIdentifier.equals("..") && requireIdentifier.indexOf(47) < 0 && requireIdentifier.indexOf(92) < 0) {
            for (int index = 0; index < requireIdentifier.length(); ++index) {
                if (requireIdentifier.charAt(index) < 32) {
                    ThrowHelper.throwWithCode("INVALID_ARGUMENT", "A simple document filename is required.");
                    return null;
                }
            }
            return requireIdentifier;
        }
        ThrowHelper.throwWithCode("INVALID_ARGUMENT", "A simple document filename is required.");
        return null;
    }




    /**
     * Records an activity as visible or not in the shared registry and sets appVisible from
     * whether any remain. When none is visible and canRunInBackground is false, tracking stops
     * with reason "foreground_paused": the generation counter advances, the pending state is
     * cleared, the running instance is told to stop and the service is stopped.
     */
    public static void setForegroundActivity(Activity activity, boolean active) {

        // Calls to getClass here and elsewhere in this class act as null checks, throwing
        // NullPointerException before the value is used.
        activity.getClass();

        if (active) {
            DriverLocationService.activeServices.add(activity);
        } else {
            DriverLocationService.activeServices.remove(activity);
        }

        var registry = DriverLocationService.activeServices;
        registry.getClass();

        DriverLocationService.appVisible = !registry.isEmpty();

        if (!DriverLocationService.appVisible && !DriverSupport.canRunInBackground(activity)) {
            DriverLocationService.generationCounter.incrementAndGet();
            DriverLocationService.pendingState = null;

            DriverLocationService service = DriverLocationService.instance;
            if (service != null) service.stopTracking("foreground_paused");

            activity.stopService(new Intent(activity, DriverLocationService.class));
        }

    }







    /**
     * Background work needs background location access from API 29 and notification posting from
     * API 33, and on older levels each counts as granted. It also needs notifications enabled for
     * the app and the channel checked by isNotificationChannelEnabled not blocked.
     */
    public static boolean canRunInBackground(Context context) {

        boolean backgroundLocation = true;
        boolean postNotifications = true;

        if ((Build.VERSION.SDK_INT >= 29)
                && (context.checkSelfPermission("android.permission.ACCESS_BACKGROUND_LOCATION") != PackageManager.PERMISSION_GRANTED))
            backgroundLocation = false;

        if ((Build.VERSION.SDK_INT >= 33)
                && (context.checkSelfPermission("android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED))
            postNotifications = false;

        if (!backgroundLocation || !postNotifications)
            return false;

        Object service = context.getSystemService("notification");
        service.getClass();

        return (((NotificationManager) service).areNotificationsEnabled() && DriverSupport.isNotificationChannelEnabled(context));
    }



    /**
     * A range check in the style of subList: (2, 5, 4) throws IndexOutOfBoundsException and (3, 2,
     * 4) throws IllegalArgumentException. Bounds are checked first, so (5, 3, 4) reports the index
     * error.
     */
    public static void checkRangeBounds(int fromIndex, int toIndex, int size) {
        if (fromIndex < 0 || toIndex > size) {
            throw new IndexOutOfBoundsException("fromIndex: " + fromIndex + ", toIndex: " + toIndex + ", size: " + size);
        }
        if (fromIndex > toIndex) {
            throw new IllegalArgumentException("fromIndex: " + fromIndex + " > toIndex: " + toIndex);
        }
    }

    /**
     * Without a pending cause, a close failure propagates. With one, the close failure is passed
     * to the cause as a suppressed exception instead of replacing it.
     */
    public static final void closeSuppressed(Closeable receiver, Throwable cause) throws IOException {

        // A null receiver is skipped without error.
        if (receiver != null) {

            if (cause == null) {
                receiver.close();
            } else {
                try {
                    receiver.close();
                } catch (Throwable throwable) {
                    cause.addSuppressed(throwable);
                }
            }

        }

    }


    /**
     * An int[] is widened into a new long[] of the same length, a long[] is returned as the same
     * array without copying, and any other value gives null.
     */
    public static long[] toLongArray(Serializable serializable) {

        if (serializable instanceof int[]) {

            int[] temp = (int[]) serializable;
            long[] out = new long[temp.length];

            for (int i = 0; i < temp.length; i++) {
                out[i] = temp[i];
            }

            return out;
        }

        if (serializable instanceof long[]) {
            return (long[]) serializable;
        }

        return null;

    }



    /**
     * Deletes a directory depth-first, its children before itself, and returns false if a listing
     * fails. For a plain file the result is always true.
     */
    public static boolean deleteRecursively(File fileOrDirectory) {

        if (fileOrDirectory.isDirectory()) {

            boolean success = true;

            File[] children = fileOrDirectory.listFiles();
            if (children == null) return false;

            // Once a child fails, success stays false, but the loop still tries every remaining
            // child; the directory's own delete result is not part of the return value.
            for (File child : children) {
                if ((!deleteRecursively(child)) || !success) success = false;
                else success = true;
            }

            fileOrDirectory.delete();
            return success;

        } else {

            fileOrDirectory.delete();

            return true;

        }

    }


    /**
     * Maps a primitive class to its wrapper, such as int to Integer and void to Void, and returns
     * a non-primitive class unchanged. The receiver must be a KClassSource, or the cast throws
     * ClassCastException.
     */
    public static final Class toWrapperClass(ClassReference receiver) {

        receiver.getClass();

        KClassSource receiver2 = (KClassSource) receiver;
        Class<?> clazz = receiver2.getJClass();

        if (!(!clazz.isPrimitive())) {
            switch (clazz.getName()) {
                case "int":
                    clazz = Integer.class;
                    break;
                case "double":
                    clazz = Double.class;
                    break;
                case "short":
                    clazz = Short.class;
                    break;
                case "long":
                    clazz = Long.class;
                    break;
                case "byte":
                    clazz = Byte.class;
                    break;
                case "float":
                    clazz = Float.class;
                    break;
                case "char":
                    clazz = Character.class;
                    break;
                case "boolean":
                    clazz = Boolean.class;
                    break;
                case "void":
                    clazz = Void.class;
                    break;
            }
        }


        return clazz;

    }


    /**
     * Returns the visibility flag that setForegroundActivity maintains, which is true while at
     * least one registered activity is visible.
     */
    public static boolean isServiceActive() {
        return DriverLocationService.appVisible;
    }

    public static boolean isLocationEnabled(Context context) {

        context.getClass();

        Object service = context.getSystemService("location");
        service.getClass();
        LocationManager manager = (LocationManager) service;

        // From API 28 the location manager's global switch decides; on earlier levels location
        // counts as on when the GPS or the network provider is enabled.
        if (Build.VERSION.SDK_INT >= 28) return manager.isLocationEnabled();

        return (manager.isProviderEnabled("gps") || manager.isProviderEnabled("network"));

    }

    public static boolean isNotificationChannelEnabled(Context context) {

        context.getClass();

        Object service = context.getSystemService("notification");
        service.getClass();

        NotificationChannel channel = ((NotificationManager) service).getNotificationChannel("tallevan_driver_location");

        // A missing channel counts as enabled. Only IMPORTANCE_NONE, a blocked channel, returns
        // false.
        return !(channel != null && channel.getImportance() == NotificationManager.IMPORTANCE_NONE);

    }


    /**
     * The monitor counts as running only when the service instance has a server worker and its
     * server scope equals the workspace scope resolved from the configuration, compared as maps
     * with Objects.equals. A different scope, or no instance, gives false.
     */
    public static boolean isServerMonitorRunning(Context context, Map configuration) {

        context.getClass();

        var start = ErrorGuard.resolveServerStart(context, configuration);
        var scope = start.workspaceScope;

        DriverLocationService service = DriverLocationService.instance;


        if ((service != null ? service.serverWorker : null) != null) {

            service = DriverLocationService.instance;
            Map workspaceScope = null;
            if (service != null) workspaceScope = service.serverScope;

            return Objects.equals(workspaceScope, scope);
        }

        return false;

    }




    /**
     * Parses major.minor.patch with an optional -prerelease, and the whole string must match.
     * "1.2.3-beta" gives (1, 2, 3, "beta"), while "1.2", " 1.2.3" and a blank or null input give
     * null. A numeric part beyond the int range makes Integer.parseInt throw
     * NumberFormatException.
     */
    public static AppVersion parseVersion(String s) {

        if (s == null || HeaderParser.isBlank(s)) return null;

        var matcher = Pattern.compile("(\\d+)(?:\\.(\\d+))(?:\\.(\\d+))(?:-(.+))?").matcher(s);

        if (!matcher.matches()) return null;

        String token = matcher.group(1);
        if (token == null) return null;
        var major = Integer.parseInt(token);

        token = matcher.group(2);
        if (token == null) return null;
        var minor = Integer.parseInt(token);

        token = matcher.group(3);
        if (token == null) return null;
        var patch = Integer.parseInt(token);

        // Without a suffix the prerelease is the empty string, never null.
        if (matcher.group(4) != null) token = matcher.group(4);
        else token = "";

        token.getClass();

        return new AppVersion(major, minor, patch, token);
    }

    public static ExecutionContext intercept(CoroutineElement element, ExecutionContext context) {

        context.getClass();

        var result = CoroutineSupport.plusElement(element, context);

        return result;

    }


    /**
     * Gathers values in one slot without allocating a list for a single value: null then a gives
     * a, a then b gives a new list [a, b], and [a, b] then c appends to that same list.
     */
    public static final Object appendToList(Object element, Object value) {

        if (element == null) {
            return value;
        }
        if (element instanceof ArrayList) {
            ((ArrayList) element).add(value);
            return element;
        }

        var arrList = new ArrayList(4);

        arrList.add(element);
        arrList.add(value);

        return arrList;

    }


    /**
     * Refreshes the identity or workspace credentials of the stored session while holding LOCK.
     * The request must carry exactly kind, scope and expectedRevision, the revision must still
     * match, and the requested scope must be the active one. Only then is the refresh token sent
     * to auth/refresh, and the returned credentials are committed under the same expected revision
     * while the other kind keeps its credentials.
     */
    public static Map refreshSession(Context context, Map request) {

        try {

            context.getClass();

            synchronized (DriverSupport.LOCK) {

                var keys = DriverSupport.setOf("kind", "scope", "expectedRevision");

                // Set equality demands exactly these three keys, so a missing or extra key fails.
                if (!Objects.equals(request.keySet(), keys))
                    throw new RequestException("INVALID_SESSION_ARGUMENT", "A complete refresh scope is required.");

                var requestedKindAny = request.get("kind");
                String requestedKind = null;

                // A kind that is not a String becomes null and fails the membership check below.
                if (requestedKindAny instanceof String) requestedKind = (String) requestedKindAny;

                var kinds = DriverSupport.setOf("identity", "workspace");

                if (!kinds.contains(requestedKind))
                    throw new RequestException("INVALID_SESSION_ARGUMENT", "The credential kind is invalid.");

                Map requestedScope = ProfileInstallerCodec.requireMap(request.get("scope"));

                ErrorGuard.checkApiOrigin(context, requestedScope.get("apiOrigin"));

                var store = new CredentialSessionStore(context);
                Map pairedSession = store.sessionMap();

                long revision = ArgumentParser.requireLong(pairedSession.get("revision"), "revision");

                long requestedRevision = ArgumentParser.requireLong(request.get("expectedRevision"), "expectedRevision");

                // The revision is checked before any network call, so a stale request fails with
                // SESSION_REVISION_CONFLICT without sending the refresh token.
                if (revision != requestedRevision)
                    throw new RequestException("SESSION_REVISION_CONFLICT", "The session changed before refresh.");

                Map identityScope = DriverSupport.buildScopeCredentials(pairedSession, store, revision, "identity");

                // No identity scope means there is no session, whatever kind was requested.
                if (identityScope == null)
                    throw new RequestException("SESSION_SCOPE_MISMATCH", "No session is active.");

                Map workspaceScope = DriverSupport.buildScopeCredentials(pairedSession, store, revision, "workspace");

                Map activeScopeRecord;

                if (Objects.equals(requestedKind, "identity")) {
                    activeScopeRecord = identityScope;
                } else {
                    activeScopeRecord = workspaceScope;
                }

                // Reached for a workspace refresh when the session has no workspace scope.
                if (activeScopeRecord == null)
                    throw new RequestException("SESSION_SCOPE_MISMATCH", "No workspace is active.");


                var first = ProfileInstallerCodec.requireMap(activeScopeRecord.get("scope"));

                // The stored scope of the chosen credentials must equal the requested scope by
                // ErrorGuard.sameScope, so a refresh cannot target a scope other than the active
                // one.
                if (!ErrorGuard.sameScope(first, requestedScope))
                    throw new RequestException("SESSION_SCOPE_MISMATCH", "The requested refresh scope is not active.");

                var refreshTokenAny = activeScopeRecord.get("refreshToken");

                String refreshToken = null;

                if (refreshTokenAny instanceof String) refreshToken = (String) refreshTokenAny;

                if (refreshToken == null)
                    throw new RequestException("SESSION_UNAUTHORIZED", "Sign in again to refresh the session.");


                JSONObject refreshResponse;

                try {

                    var client = new PrivateApiClient(context);

                    var body = new JSONObject().put("refreshToken", refreshToken).put("installationId", requestedScope.get("installationId"));

                    String type = null;

                    refreshResponse = PrivateApiClient.requestWithDefaults(client, "auth/refresh", type, body, 2);

                } catch (Exception ex) {

                    // A failure that is not a RequestException propagates as is, and
                    // SESSION_UNAUTHORIZED passes through. Any other RequestException becomes
                    // SESSION_REFRESH_UNCERTAIN, as its message says the outcome could not be
                    // confirmed.
                    if (!(ex instanceof RequestException)) throw ex;

                    if (Objects.equals(((RequestException) ex).code, "SESSION_UNAUTHORIZED")) throw ex;

                    throw new RequestException("SESSION_REFRESH_UNCERTAIN", "Sign in again because the refresh result could not be confirmed.");

                }

                LinkedHashMap refreshedCredentials;

                try {

                    // Any failure from here to the scope comparison becomes
                    // SESSION_REFRESH_UNCERTAIN, including a missing credentials object or a scope
                    // that differs from the requested one.
                    ErrorGuard.requireKeys(refreshResponse, DriverSupport.singletonSet("credentials"));

                    var credentialsResponse = refreshResponse.getJSONObject("credentials");

                    credentialsResponse.getClass();

                    refreshedCredentials = ProfileInstallerCodec.jsonToMap(credentialsResponse);

                    var refreshedCredentialScope = ProfileInstallerCodec.requireMap(refreshedCredentials.get("scope"));

                    if (!ErrorGuard.sameScope(refreshedCredentialScope, requestedScope)) ErrorGuard.scopeMismatch();

                } catch (Exception ex) {

                    throw new RequestException("SESSION_REFRESH_UNCERTAIN", "The refreshed credential scope could not be confirmed.");

                }

                try {

                    // Only the refreshed kind is replaced; the other keeps the credentials read
                    // before the call, which may be null for workspace.
                    Map identityCredentials = identityScope;
                    Map workspaceCredentials = workspaceScope;

                    if (Objects.equals(requestedKind, "identity")) {
                        identityCredentials = refreshedCredentials;
                    }

                    if (Objects.equals(requestedKind, "workspace")) {
                        workspaceCredentials = refreshedCredentials;
                    }

                    // updateSession gets the revision read at the start as its expectedRevision. A
                    // SESSION_REVISION_CONFLICT from it passes through unchanged, and any other
                    // RequestException becomes SESSION_REFRESH_UNCERTAIN.
                    return store.updateSession(MapBuilders.linkedMapOf(
                            new KeyValue("expectedRevision", revision),
                            new KeyValue("identity", identityCredentials),
                            new KeyValue("workspace", workspaceCredentials)
                    ));

                } catch (Exception ex) {

                    if (!(ex instanceof RequestException)) throw ex;

                    if (Objects.equals(((RequestException) ex).code, "SESSION_REVISION_CONFLICT")) throw ex;

                    throw new RequestException("SESSION_REFRESH_UNCERTAIN", "The refreshed credentials could not be committed.");

                }

            }

        } catch (Throwable thrown) {
            // Checked exceptions are rethrown without wrapping, so callers see the original type.
            throw sneakyThrow(thrown);
        }

    }



    /**
     * Looks up the kind plus "Scope", such as "workspaceScope". With no such entry it returns
     * null; otherwise it returns the store's "credentials" map for that revision, kind and scope,
     * which must be a map.
     */
    public static final Map buildScopeCredentials(Map session, CredentialSessionStore store, long revision, String kind) {
        Object scope = session.get(kind.concat("Scope"));
        return scope == null ? null :
                ProfileInstallerCodec.requireMap(store.getScopedCredentials(
                        MapBuilders.linkedMapOf(
                                new KeyValue("expectedRevision", revision),
                                new KeyValue("kind", kind),
                                new KeyValue("scope", scope)
                        )
                ).get("credentials"));
    }


    /**
     * Passes the result held by cSource to cDest, wrapping a failure in a FailureResult. Without
     * interception cDest is resumed directly. With interception cDest must be a
     * DispatchedContinuation, and its inner continuation is resumed while the thread context is
     * set for that continuation's context.
     */
    public static final void resumeCoroutine(ResumeOnceContinuation cSource, ContinuationCaller cDest, boolean intercepted) {

        Object value = ResumeOnceContinuation.STATE.get(cSource);

        Throwable throwable;
        Object result;

        if ((throwable = cSource.getExceptionalResult(value)) != null) {
            result = new FailureResult(throwable);
        } else {
            result = cSource.getSuccessfulResult(value);
        }

        if (!intercepted) {
            cDest.resumeWith(result);
            return;
        }

        cDest.getClass();


        DispatchedContinuation dispatched = (DispatchedContinuation) cDest;

        BaseContinuation continuation = dispatched.continuation;

        Object countOrElement = dispatched.countOrElement;

        ExecutionContext context = continuation.context;
        context.getClass();

        // The value from CoroutineSupport.updateThreadContext is handed to
        // CoroutineSupport.restoreThreadContext in finally, even when resumeWith throws.
        Object oldValue = CoroutineSupport.updateThreadContext(context, countOrElement);
        if (oldValue != CoroutineSupport.NO_THREAD_ELEMENTS) {
            AtomicHelper.recordUndispatchedContext(continuation, context);
        }

        try {

            continuation.resumeWith(result);


        } finally {
            CoroutineSupport.restoreThreadContext(context, oldValue);
        }



    }

    /**
     * Accepts only a String of at most 160 characters that fails the HeaderParser.isBlank check.
     * Anything else is rejected as INVALID_ARGUMENT with the argument name.
     */
    public static final String requireIdentifier(Object value, String name) {

        var text = value instanceof String ? (String) value : null;

        if (text == null || HeaderParser.isBlank(text) || text.length() > 160) {
            ThrowHelper.throwWithCodeAndMessage(name, "A nonempty identifier is required (", "INVALID_ARGUMENT");
            return null;
        }

        return text;

    }



    /**
     * Fine or coarse access satisfies the permission part, but the app must also be visible or
     * canRunInBackground must hold. Without background rights the result turns false once no
     * activity is visible.
     */
    public static boolean hasLocationPermission(Context context) {

        context.getClass();

        var fineAccess = context.checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED;

        var coarseAccess = context.checkSelfPermission("android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED;

        return (fineAccess || coarseAccess) && (DriverLocationService.appVisible || DriverSupport.canRunInBackground(context));
    }



    public static Set singletonSet(Object element) {

        Set set = Collections.singleton(element);
        set.getClass();
        return set;

    }

    /**
     * Zero and one element give Collections.emptySet and a singleton, both unmodifiable. More
     * elements go into a LinkedHashSet that keeps first-seen order and drops duplicates, so ("a",
     * "b", "a") gives [a, b].
     */
    public static Set setOf(Object... elements) {

        switch (elements.length) {

            case 0 -> {
                return Collections.emptySet();
            }

            case 1 -> {
                return singletonSet(elements[0]);
            }

            default -> {

                LinkedHashSet linkedHashSet = new LinkedHashSet(MapBuilders.mapCapacity(elements.length));

                int i = 0;

                for (int length = elements.length; i < length; ++i) {
                    Object elem = elements[i];
                    linkedHashSet.add(elem);
                }

                return linkedHashSet;
            }

        }

    }


    /**
     * Builds a status map from the service's static fields. Some keys differ from the fields they
     * read: lastCaptureAt reads lastFailure, uploadState reads stopReason and lastAcknowledgedAt
     * reads serverError. serviceAlive is true while a service instance exists, and serverMode only
     * when that instance also has a server worker.
     */
    public static Map getStatusSnapshot() {

        var service = DriverLocationService.instance;
        boolean serverMode = (service != null ? service.serverWorker : null) != null;

        return MapBuilders.linkedMapOf(
                new KeyValue("state", DriverLocationService.status),
                new KeyValue("serviceAlive", (DriverLocationService.instance != null) ? true : false),
                new KeyValue("lastCaptureAt", DriverLocationService.lastFailure),
                new KeyValue("lastError", DriverLocationService.lastErrorCode),
                new KeyValue("serverMode", serverMode),
                new KeyValue("uploadState", DriverLocationService.stopReason),
                new KeyValue("lastAcknowledgedAt", DriverLocationService.serverError)
        );
    }




    /**
     * Does nothing when a monitor for the same workspace scope is already running. Otherwise it
     * stops current tracking unconditionally, because a null LocationContext skips stopTracking's
     * id check. It then starts the service in the foreground with the server monitor flag, the
     * scope as JSON and the notification texts.
     */
    public static void startServerMonitor(Context context, Map configuration, String title, String content) {

        context.getClass();

        var start = ErrorGuard.resolveServerStart(context, configuration);
        var scope = start.workspaceScope;


        if (DriverSupport.isServerMonitorRunning(context, configuration)) return;

        LocationContext locationContext = null;
        DriverSupport.stopTracking(context, locationContext);

        Intent serviceIntent;
        Intent intent;

        String extraTitle;
        // A null title or text falls back to a default. Caller text goes through HeaderParser.take
        // with limits 80 and 200.
        if (title != null) extraTitle = HeaderParser.take(title, 80);
        else extraTitle = "Route Companion";


        String extraContent;
        if (content != null) extraContent = HeaderParser.take(content, 200);
        else extraContent = "\u0420\u045b\u0420\u00b6\u0420\u0451\u0420\u0491\u0420\u00b0\u0420\u0405\u0420\u0451\u0420\u00b5 \u0421\u0402\u0420\u00b0\u0420\u00b7\u0421\u0402\u0420\u00b5\u0421\u20ac\u0420\u00b5\u0420\u0405\u0420\u0451\u0421\u040f \u0420\u0491\u0420\u0451\u0421\u0403\u0420\u0457\u0420\u00b5\u0421\u201a\u0421\u2021\u0420\u00b5\u0421\u0402\u0420\u00b0";


        serviceIntent = new Intent(context, DriverLocationService.class);
        intent = serviceIntent.setAction("pl.tallevan.driver.START_LOCATION");

        // The generation is taken after stopTracking's own increment, so unless another thread
        // advances the counter in between, the start carries a value one past the stop's.
        serviceIntent = intent.putExtra("generation", DriverLocationService.generationCounter.incrementAndGet());
        intent = serviceIntent.putExtra("serverMonitor", true);
        serviceIntent = intent.putExtra("workspaceScope", new JSONObject(scope).toString());
        intent = serviceIntent.putExtra("notificationTitle", extraTitle);
        serviceIntent = intent.putExtra("notificationText", extraContent);

        context.startForegroundService(serviceIntent);

    }



    /**
     * A null prefix or a prefix longer than bytes gives false, and an empty prefix gives true; {1,
     * 2, 3} with prefix {1, 2} gives true.
     */
    public static boolean startsWithBytes(byte[] bytes, byte[] prefix) {

        if (prefix != null) {

            if (bytes.length >= prefix.length) {

                for (int i = 0; i < prefix.length; i++) if (bytes[i] != prefix[i]) return false;

                return true;
            }

            return false;
        }

        return false;
    }


    /**
     * With a LocationContext it stops only when that context's id equals the pending state, and
     * otherwise returns false; with null it always stops. Stopping advances the generation, clears
     * the pending state and last failure, and sets status to "stopped". It then tells the running
     * instance to stop, stops the service and returns true.
     */
    public static boolean stopTracking(Context context, LocationContext locationContext) {

        context.getClass();

        if (locationContext != null && !Objects.equals(DriverLocationService.pendingState, locationContext.id)) {
            return false;
        }

        DriverLocationService.generationCounter.incrementAndGet();
        DriverLocationService.pendingState = null;
        DriverLocationService.status = "stopped";
        DriverLocationService.lastFailure = null;

        DriverLocationService service = DriverLocationService.instance;
        if (service != null) service.stopTracking("stopped");

        context.stopService(new Intent(context, DriverLocationService.class));

        return true;

    }


    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
