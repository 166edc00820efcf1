/*
 * One class serving several roles chosen by the integer variant: it logs profile-installer status
 * codes, answers method calls, and encodes and decodes JSON method calls and result envelopes as
 * UTF-8 byte buffers. Static helpers validate credential snapshots and their scope maps, throwing
 * RequestException unchecked on the first failed check; sanitizeCredentials passes the scope to
 * sanitizeOptions, which in turn uses requireValidId and requireLongInRange. Other helpers find
 * native library entries inside the app's base and split APKs, hash bytes with SHA-256 and close
 * resources quietly. Shared instances live in static fields and are compared by identity.
 */
package unnamed;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;
import android.view.accessibility.AccessibilityNodeInfo;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ProfileInstallerCodec implements MessageCodec, MethodCodec, CallHandler, ChannelCodec, ErrorCodec {
    /**
     * Shared instances for variants 0 to 8; the variant is read only by the methods that switch on
     * it.
     */
    public static final ProfileInstallerCodec CODE_0 = new ProfileInstallerCodec(0);
    public static final ProfileInstallerCodec CODE_1 = new ProfileInstallerCodec(1);
    public static final ProfileInstallerCodec CODE_2 = new ProfileInstallerCodec(2);
    public static final ProfileInstallerCodec CODE_3 = new ProfileInstallerCodec(3);
    public static final ProfileInstallerCodec CODE_4 = new ProfileInstallerCodec(4);
    public static final ProfileInstallerCodec CODE_5 = new ProfileInstallerCodec(5);
    public static final ProfileInstallerCodec CODE_6 = new ProfileInstallerCodec(6);
    public static final ProfileInstallerCodec CODE_7 = new ProfileInstallerCodec(7);
    public static final ProfileInstallerCodec CODE_8 = new ProfileInstallerCodec(8);
    /** The context key of PreHandlerExceptionHandler, compared by identity. */
    public static final ProfileInstallerCodec KEY = new ProfileInstallerCodec(15);
    /** The sentinel of a lazy value not computed yet, compared by identity. */
    public static final ProfileInstallerCodec UNINITIALIZED = new ProfileInstallerCodec(16);

    /**
     * Selects the behavior of onStatus, onReady and onStateChanged: variant 22 silences both
     * logging methods and variant 13 sends no reply.
     */
    public final int variant;

    public ProfileInstallerCodec(int value) {
        this.variant = value;
    }

    // The owner argument is not retained.
    public ProfileInstallerCodec(int value, Object owner) {
        this.variant = value;
    }

    /**
     * Sets variant 14 and registers a separate variant-13 instance as the call handler on the
     * flutter/deferredcomponent method channel.
     */
    public ProfileInstallerCodec(BinaryMessenger messenger) {
        this.variant = 14;
        ProfileInstallerCodec handler = new ProfileInstallerCodec(13, this);
        MethodChannel channel = new MethodChannel(messenger, "flutter/deferredcomponent", DefaultHandler.INSTANCE);
        channel.setMethodCallHandler(handler);
        ChannelHolder.instance();
        new HashMap();
    }

    @Override
    public void onStatus(int code, Object data) {
        // Variant 22 ignores every status; other variants map the code to its name, and codes
        // outside the list are logged with no name.
        switch (this.variant) {
            case 22:
                break;
            default:
                String str = "";
                switch (code) {
                    case 1:
                        str = "RESULT_INSTALL_SUCCESS";
                        break;
                    case 2:
                        str = "RESULT_ALREADY_INSTALLED";
                        break;
                    case 3:
                        str = "RESULT_UNSUPPORTED_ART_VERSION";
                        break;
                    case 4:
                        str = "RESULT_NOT_WRITABLE";
                        break;
                    case 5:
                        str = "RESULT_DESIRED_FORMAT_UNSUPPORTED";
                        break;
                    case 6:
                        str = "RESULT_BASELINE_PROFILE_NOT_FOUND";
                        break;
                    case 7:
                        str = "RESULT_IO_EXCEPTION";
                        break;
                    case 8:
                        str = "RESULT_PARSE_EXCEPTION";
                        break;
                    case 10:
                        str = "RESULT_INSTALL_SKIP_FILE_SUCCESS";
                        break;
                    case 11:
                        str = "RESULT_DELETE_SKIP_FILE_SUCCESS";
                        break;
                }
                // Codes 6, 7 and 8 are failures logged as errors with data cast to Throwable, so
                // callers must pass a Throwable or null for them; every other code is a debug log.
                if (code == 6 || code == 7 || code == 8) {
                    Log.e("ProfileInstaller", str, (Throwable) data);
                    break;
                } else {
                    Log.d("ProfileInstaller", str);
                    break;
                }
        }
    }

    @Override
    public void onReady() {
        switch (this.variant) {
            case 22:
                return;
            default:
                Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED");
                return;
        }
    }

    @Override
    public ByteBuffer encodeMethodCall(ChannelHolder data) {
        try {
            // Builds an object with "method" and wrapped "args"; data.method is cast to String, so
            // a non-String method throws ClassCastException.
            JSONObject json = new JSONObject();
            json.put("method", (String) data.method);
            json.put("args", ContextCodec.wrap(data.arguments));
            Object value = ContextCodec.wrap(json);
            // If wrapping yields a bare String, it is quoted into a JSON string literal; otherwise
            // its toString text is used, and both paths are encoded as UTF-8 through Utf8Codec.
            if (value instanceof String) {
                Utf8Codec utf8Codec = Utf8Codec.INSTANCE;
                String quoted = JSONObject.quote((String) value);
                utf8Codec.getClass();
                return Utf8Codec.encode(quoted);
            }
            Utf8Codec utf8Codec2 = Utf8Codec.INSTANCE;
            String text = value.toString();
            utf8Codec2.getClass();
            return Utf8Codec.encode(text);
        } catch (JSONException e2) {
            // JSON errors surface to callers as IllegalArgumentException with the cause attached.
            throw new IllegalArgumentException("Invalid JSON", e2);
        }
    }

    @Override
    public ChannelHolder decodeMethodCall(ByteBuffer byteBuffer) {
        try {
            // A null buffer leaves json null, which fails the JSONObject check below with the
            // message "Invalid method call: null".
            Object json = null;
            if (byteBuffer != null) {
                Utf8Codec.INSTANCE.getClass();
                JSONTokener tokener = new JSONTokener(Utf8Codec.decode(byteBuffer));
                json = tokener.nextValue();
                // Anything after the first JSON value, such as a second object, makes the whole
                // message invalid.
                if (tokener.more()) {
                    throw new IllegalArgumentException("Invalid JSON");
                }
            }
            try {
                if (!(json instanceof JSONObject)) {
                    throw new IllegalArgumentException("Invalid method call: " + json);
                }
                JSONObject jsonObject = (JSONObject) json;
                Object method = jsonObject.get("method");
                // args is optional: a missing key and an explicit JSON null both become null
                // arguments.
                Object args = jsonObject.opt("args");
                if (args == JSONObject.NULL) {
                    args = null;
                }
                // method must be a JSON string; a number or object is rejected with the whole
                // message in the error text.
                if (method instanceof String) {
                    return new ChannelHolder((String) method, args);
                }
                throw new IllegalArgumentException("Invalid method call: " + json);
            } catch (JSONException e2) {
                throw new IllegalArgumentException("Invalid JSON", e2);
            }
        } catch (JSONException e3) {
            throw new IllegalArgumentException("Invalid JSON", e3);
        }
    }

    @Override
    public Object decodeEnvelope(ByteBuffer byteBuffer) {
        try {
            Utf8Codec.INSTANCE.getClass();
            JSONTokener tokener = new JSONTokener(Utf8Codec.decode(byteBuffer));
            Object json = tokener.nextValue();
            if (tokener.more()) {
                throw new IllegalArgumentException("Invalid JSON");
            }
            try {
                // Envelope shapes: a one-element array is a success, with JSON null turned into
                // Java null; a three-element array of code, message and details is an error thrown
                // as PlatformException. Any other length, a non-array, a non-String code or a
                // non-String message is invalid.
                if (json instanceof JSONArray) {
                    JSONArray jsonArray = (JSONArray) json;
                    if (jsonArray.length() == 1) {
                        Object result = jsonArray.opt(0);
                        if (result == JSONObject.NULL) {
                            return null;
                        }
                        return result;
                    }
                    if (jsonArray.length() == 3) {
                        Object code = jsonArray.get(0);
                        Object message = jsonArray.opt(1);
                        Object nullValue = JSONObject.NULL;
                        if (message == nullValue) {
                            message = null;
                        }
                        Object details = jsonArray.opt(2);
                        if (details == nullValue) {
                            details = null;
                        }
                        // Example: an array of "E1", null and an object throws PlatformException
                        // with code E1, a null message and that object as details, while a numeric
                        // code such as 5 falls through as invalid.
                        if ((code instanceof String) && (message == null || (message instanceof String))) {
                            throw new PlatformException(details, (String) code, (String) message);
                        }
                    }
                    throw new IllegalArgumentException("Invalid envelope: " + json);
                }
                throw new IllegalArgumentException("Invalid envelope: " + json);
            } catch (JSONException e2) {
                throw new IllegalArgumentException("Invalid JSON", e2);
            }
        } catch (JSONException e3) {
            throw new IllegalArgumentException("Invalid JSON", e3);
        }
    }

    @Override
    public ByteBuffer encodeSuccessEnvelope(Object data) {
        // The result is wrapped in a one-element array, the success shape decodeEnvelope reads
        // back.
        JSONArray value = new JSONArray().put(ContextCodec.wrap(data));
        if (value == null) {
            return null;
        }
        Object value2 = ContextCodec.wrap(value);
        if (value2 instanceof String) {
            Utf8Codec utf8Codec = Utf8Codec.INSTANCE;
            String quoted = JSONObject.quote((String) value2);
            utf8Codec.getClass();
            return Utf8Codec.encode(quoted);
        }
        Utf8Codec utf8Codec2 = Utf8Codec.INSTANCE;
        String text = value2.toString();
        utf8Codec2.getClass();
        return Utf8Codec.encode(text);
    }

    @Override
    public ByteBuffer encodeErrorEnvelope(String code, String message) {
        // Error layout is the literal "error", the code, a JSON null and the message: four
        // elements in that order.
        JSONArray value = new JSONArray().put("error").put(ContextCodec.wrap(code)).put(JSONObject.NULL).put(ContextCodec.wrap(message));
        if (value == null) {
            return null;
        }
        Object value2 = ContextCodec.wrap(value);
        if (value2 instanceof String) {
            Utf8Codec utf8Codec = Utf8Codec.INSTANCE;
            String quoted = JSONObject.quote((String) value2);
            utf8Codec.getClass();
            return Utf8Codec.encode(quoted);
        }
        Utf8Codec utf8Codec2 = Utf8Codec.INSTANCE;
        String text = value2.toString();
        utf8Codec2.getClass();
        return Utf8Codec.encode(text);
    }

    @Override
    public ByteBuffer encodeErrorWithDetails(Object details, String code, String message) {
        // Layout of code, message and details matches the three-element error shape that
        // decodeEnvelope turns into PlatformException; the code is put as given, without wrapping.
        JSONArray value = new JSONArray().put(code).put(ContextCodec.wrap(message)).put(ContextCodec.wrap(details));
        if (value == null) {
            return null;
        }
        Object value2 = ContextCodec.wrap(value);
        if (value2 instanceof String) {
            Utf8Codec utf8Codec = Utf8Codec.INSTANCE;
            String quoted = JSONObject.quote((String) value2);
            utf8Codec.getClass();
            return Utf8Codec.encode(quoted);
        }
        Utf8Codec utf8Codec2 = Utf8Codec.INSTANCE;
        String text = value2.toString();
        utf8Codec2.getClass();
        return Utf8Codec.encode(text);
    }

    @Override
    public void verifyReply(ByteBuffer reply, PlatformMessageResponse response) {
        Utf8Codec.INSTANCE.getClass();
        Utf8Codec.decode(reply);
    }

    @Override
    public void onStateChanged(ChannelHolder initial, MethodResult target) {
        // Variant 13, the handler made by the messenger constructor, returns without calling
        // target; every other variant answers success with a null result.
        switch (this.variant) {
            case 10:
                target.success(null);
                break;
            case 13:
                break;
            default:
                target.success(null);
                break;
        }
    }

    public void onNodeInfo(AccessibilityNodeInfo nodeInfo, NodeVisitor visitor) {
    }

    public static LinkedHashMap sanitizeOptions(Map options, boolean allowExtra) {
        // The key set must equal sessionKeys when extras are allowed, or configKeys otherwise,
        // exactly, before any value is read.
        checkKeys(options, allowExtra ? CredentialSessionStore.sessionKeys : CredentialSessionStore.configKeys);
        Object obj = options.get("apiOrigin");
        String str = obj instanceof String ? (String) obj : null;
        if (str == null) {
            throwInvalidArgument();
            throw null;
        }
        // apiOrigin checks, each failing through throwInvalidArgument: it must be a String of at
        // most 256 characters, parse as a URI and have a host.
        if (str.length() > 256) {
            throwInvalidArgument();
            throw null;
        }
        URI uri;
        try {
            uri = new URI(str);
        } catch (Exception e2) {
            throwInvalidArgument();
            throw null;
        }
        String host = uri.getHost();
        if (host == null) {
            throwInvalidArgument();
            throw null;
        }
        // Only https is accepted, with no user info, query, fragment or path; a trailing slash
        // counts as path "/" and is rejected.
        if (!"https".equals(uri.getScheme()) || uri.getRawUserInfo() != null || uri.getRawQuery() != null || uri.getRawFragment() != null) {
            throwInvalidArgument();
            throw null;
        }
        String rawPath = uri.getRawPath();
        if (rawPath != null && rawPath.length() != 0) {
            throwInvalidArgument();
            throw null;
        }
        // The host must already be lowercase; the port must be absent (-1) or from 1 to 65535 but
        // not 443, the https default, so that port is accepted only when it is left out.
        if (!host.equals(host.toLowerCase(Locale.ROOT)) || uri.getPort() < -1 || uri.getPort() >= 65536 || uri.getPort() == 0 || uri.getPort() == 443) {
            throwInvalidArgument();
            throw null;
        }
        // Final check compares against the origin rebuilt from scheme, host and port, so any other
        // spelling of the same origin is rejected; host h with port 8443 must be written as
        // exactly the scheme, h and :8443 with nothing else.
        if (!str.equals("https://" + host + (uri.getPort() == -1 ? "" : ":" + uri.getPort()))) {
            throwInvalidArgument();
            throw null;
        }
        // Output keeps insertion order: apiOrigin, identityId, installationId, then the four
        // extras when allowExtra is set.
        KeyValue[] keyValueArr = new KeyValue[3];
        keyValueArr[0] = new KeyValue("apiOrigin", str);
        String identityId = requireValidId(options.get("identityId"));
        keyValueArr[1] = new KeyValue("identityId", identityId);
        String installationId = requireValidId(options.get("installationId"));
        keyValueArr[2] = new KeyValue("installationId", installationId);
        LinkedHashMap linkedHashMap = new LinkedHashMap(MapBuilders.mapCapacity(3));
        for (int i2 = 0; i2 < 3; i2++) {
            KeyValue keyValue = keyValueArr[i2];
            linkedHashMap.put(keyValue.key, keyValue.value);
        }
        if (allowExtra) {
            linkedHashMap.put("companyId", requireValidId(options.get("companyId")));
            linkedHashMap.put("membershipId", requireValidId(options.get("membershipId")));
            // Epochs must be an Integer or Long from 1 to 2^53 − 1 inclusive.
            linkedHashMap.put("workspaceEpoch", requireLongInRange(options.get("workspaceEpoch"), 1L, 9007199254740991L));
            linkedHashMap.put("deviceEpoch", requireLongInRange(options.get("deviceEpoch"), 1L, 9007199254740991L));
        }
        return linkedHashMap;
    }

    public static LinkedHashMap jsonToMap(JSONObject json) {
        // Copies keys in the JSONObject's iteration order; JSON null becomes null and nested
        // objects are converted recursively, while arrays are stored as they are.
        try {
            LinkedHashMap map = new LinkedHashMap();
            Iterator<String> it = json.keys();
            it.getClass();
            while (it.hasNext()) {
                String next = it.next();
                Object obj = json.get(next);
                if (Objects.equals(obj, JSONObject.NULL)) {
                    obj = null;
                } else if (obj instanceof JSONObject) {
                    obj = jsonToMap((JSONObject) obj);
                }
                map.put(next, obj);
            }
            return map;
        } catch (Throwable thrown) {
            // The checked JSONException from get is rethrown by sneakyThrow without wrapping.
            throw sneakyThrow(thrown);
        }
    }

    public static Map requireMap(Object obj) {
        // Any non-Map value, including null, is rejected as an invalid argument.
        Map map = obj instanceof Map ? (Map) obj : null;
        if (map != null) {
            return map;
        }
        throwInvalidArgument();
        throw null;
    }

    public static long requireLongInRange(Object number, long min, long max) {
        // Only Integer and Long pass, so a Double such as 5.0 is rejected even though it is whole;
        // e.g. Integer 5 with range 1 to 10 returns 5L, while 0 fails.
        if (!(number instanceof Integer) && !(number instanceof Long)) {
            throwInvalidArgument();
            throw null;
        }
        long longValue = ((Number) number).longValue();
        if (min > longValue || longValue > max) {
            Object obj = CredentialSessionStore.lock;
            throwInvalidArgument();
            throw null;
        }
        return longValue;
    }

    public static String requireValidId(Object obj) {
        String str;
        String candidate = obj instanceof String ? (String) obj : null;
        // A null, a non-String or a string not matching CredentialSessionStore.idPattern is
        // rejected.
        if (candidate == null || !CredentialSessionStore.idPattern.matches(candidate)) {
            str = null;
        } else {
            str = candidate;
        }
        if (str != null) {
            return str;
        }
        throwInvalidArgument();
        throw null;
    }

    public static String[] getApkPaths(Context appContext) {
        ApplicationInfo applicationInfo = appContext.getApplicationInfo();
        String[] splitSourceDirs = applicationInfo.splitSourceDirs;
        // Without split APKs only the base path is returned; with k splits the array holds k + 1
        // paths, base first, e.g. two splits give three paths.
        if (splitSourceDirs == null || splitSourceDirs.length == 0) {
            return new String[]{applicationInfo.sourceDir};
        }
        String[] paths = new String[splitSourceDirs.length + 1];
        paths[0] = applicationInfo.sourceDir;
        System.arraycopy(splitSourceDirs, 0, paths, 1, splitSourceDirs.length);
        return paths;
    }

    public static String requireAsciiToken(Object obj) {
        String str = obj instanceof String ? (String) obj : null;
        // Tokens must be 1 to 8192 characters long.
        if (str == null || str.length() == 0 || str.length() > 8192) {
            throwInvalidArgument();
            throw null;
        }
        // Each character must lie from '!' (33) to '~' (126), so spaces, control characters and
        // non-ASCII characters are rejected.
        for (int i2 = 0; i2 < str.length(); i2++) {
            char ch = str.charAt(i2);
            if ('!' > ch || ch >= 127) {
                throwInvalidArgument();
                throw null;
            }
        }
        return str;
    }

    public static final LinkedHashMap sanitizeCredentials(Map map, boolean allowExtra) {
        Object obj = CredentialSessionStore.lock;
        // All four keys must be present and no others; refreshToken may map to null and is then
        // kept as null, but any non-null value must pass requireAsciiToken.
        checkKeys(map, DriverSupport.setOf(new String[]{"scope", "accessToken", "refreshToken", "accessExpiresAtEpochMs"}));
        // The scope map is validated and rebuilt by sanitizeOptions with the same allowExtra flag.
        LinkedHashMap scope = sanitizeOptions(requireMap(map.get("scope")), allowExtra);
        KeyValue keyValue = new KeyValue("scope", scope);
        String accessToken = requireAsciiToken(map.get("accessToken"));
        KeyValue keyValue2 = new KeyValue("accessToken", accessToken);
        Object refreshToken = map.get("refreshToken");
        // Expiry must be an Integer or Long from 1 up to 253402300799999 inclusive.
        KeyValue[] keyValueArr = {keyValue, keyValue2, new KeyValue("refreshToken", refreshToken != null ? requireAsciiToken(refreshToken) : null), new KeyValue("accessExpiresAtEpochMs", requireLongInRange(map.get("accessExpiresAtEpochMs"), 1L, 253402300799999L))};
        // Result order: scope, accessToken, refreshToken, accessExpiresAtEpochMs.
        LinkedHashMap linkedHashMap = new LinkedHashMap(MapBuilders.mapCapacity(4));
        for (int i2 = 0; i2 < 4; i2++) {
            KeyValue keyValue3 = keyValueArr[i2];
            linkedHashMap.put(keyValue3.key, keyValue3.value);
        }
        return linkedHashMap;
    }

    public static final void checkScopesMatch(LinkedHashMap credentialsMap, LinkedHashMap existing) {
        Object obj = CredentialSessionStore.lock;
        // With no existing snapshot there is nothing to compare, so any scope is accepted.
        if (existing != null) {
            Map newScope = requireMap(credentialsMap.get("scope"));
            Map existingScope = requireMap(existing.get("scope"));
            Set set = CredentialSessionStore.configKeys;
            // Only keys in configKeys are compared, with Objects.equals so two nulls match; keys
            // outside that set are not compared, and an empty set checks nothing.
            if (set == null || !set.isEmpty()) {
                for (String str : (Set<String>) set) {
                    if (!Objects.equals(newScope.get(str), existingScope.get(str))) {
                        throwInvalidArgument();
                        throw null;
                    }
                }
            }
        }
    }

    public static File getPendingCaptureFile(Context appContext) {
        appContext.getClass();
        // Returns a File path only and creates nothing; the no-backup directory keeps the file out
        // of app backups.
        return new File(appContext.getApplicationContext().getNoBackupFilesDir(), "driver_capture_pending");
    }

    public static void closeQuietly(Closeable closeable) {
        // Null is ignored, and an IOException on close is swallowed.
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException unused) {
            }
        }
    }

    public static void throwInvalidArgument() {
        // Never returns; callers follow it with throw null, which is never reached but ends the
        // path. The message is the same for every failed check.
        throw sneakyThrow(new RequestException("INVALID_SESSION_ARGUMENT", "The credential snapshot or scope is invalid."));
    }

    public static void checkKeys(Map map, Set set) {
        // Set equality: a missing key and an extra key both fail, and key order does not matter.
        if (!Objects.equals(map.keySet(), set)) {
            throwInvalidArgument();
            throw null;
        }
    }

    public static final void throwQueueFull() {
        // Never returns; the RequestException is thrown unchecked.
        throw sneakyThrow(new RequestException("QUEUE_FULL", "The location queue is full; collection is paused until acknowledgement."));
    }

    public static final String sha256Hex(byte[] data) throws IOException, NoSuchAlgorithmException {
        Object obj = DocumentLedger.LOCK;
        // Each of the 32 digest bytes becomes two lowercase hex digits, so the result always has
        // 64 characters; %02x on a Byte treats negatives as unsigned, e.g. -1 gives ff and 10
        // gives 0a.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(data);
        digest.getClass();
        StringBuilder sb = new StringBuilder();
        ((Appendable) sb).append((CharSequence) "");
        int count = 0;
        for (byte digestByte : digest) {
            count++;
            if (count > 1) {
                ((Appendable) sb).append((CharSequence) "");
            }
            ((Appendable) sb).append((CharSequence) String.format("%02x", Arrays.copyOf(new Object[]{Byte.valueOf(digestByte)}, 1)));
        }
        ((Appendable) sb).append((CharSequence) "");
        return sb.toString();
    }

    public static ChannelHolder findLibraryInApk(Context context, String[] abis, String libraryFileName, StyledText styledText) {
        // APKs are searched base first, then splits, in the order getApkPaths gives.
        for (String apkPath : getApkPaths(context)) {
            ZipFile zipFile = null;
            // Up to five attempts to open the APK.
            int attempt = 0;
            while (true) {
                int nextAttempt = attempt + 1;
                if (attempt >= 5) {
                    break;
                }
                // Mode 1 is ZipFile.OPEN_READ; an IOException moves on to the next attempt, and
                // five failures leave zipFile null so the APK is skipped.
                try {
                    zipFile = new ZipFile(new File(apkPath), 1);
                } catch (IOException unused) {
                    attempt = nextAttempt;
                    continue;
                }
                break;
            }
            if (zipFile != null) {
                for (int pass = 0; pass < 5; pass++) {
                    // abis is tried in the order given, so earlier ABIs win; the entry path is
                    // lib, the ABI and the file name joined by the platform separator.
                    for (String abi : abis) {
                        String entryName = "lib" + File.separatorChar + abi + File.separatorChar + libraryFileName;
                        styledText.logFormatted("Looking for %s in APK %s...", new Object[]{entryName, apkPath});
                        ZipEntry entry = zipFile.getEntry(entryName);
                        // On a hit the zip is returned still open in first, with the entry in
                        // second; the caller must close it.
                        if (entry != null) {
                            ChannelHolder data = new ChannelHolder(0, false);
                            data.first = zipFile;
                            data.second = entry;
                            return data;
                        }
                    }
                }
                // Closed only when no ABI matched, before the next APK is tried; null is returned
                // when no APK holds the library.
                try {
                    zipFile.close();
                } catch (IOException unused) {
                }
            }
        }
        return null;
    }

    public static String[] listLibraryAbis(Context appContext, String libraryName) {
        char separatorChar = File.separatorChar;
        // Matches names made of lib, exactly one ABI directory, then libraryName; the group
        // captures the ABI, so entries under arm64-v8a and x86_64 yield those two names.
        Pattern pattern = Pattern.compile("lib" + separatorChar + "([^\\" + separatorChar + "]*)" + separatorChar + libraryName);
        HashSet hashSet = new HashSet();
        for (String apkPath : getApkPaths(appContext)) {
            ZipFile zipFile;
            try {
                // APKs that fail to open are skipped without retry.
                zipFile = new ZipFile(new File(apkPath), 1);
            } catch (IOException unused) {
                continue;
            }
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                Matcher matcher = pattern.matcher(entries.nextElement().getName());
                if (matcher.matches()) {
                    hashSet.add(matcher.group(1));
                }
            }
            closeQuietly(zipFile);
        }
        // The HashSet merges ABIs seen in several APKs, and the array order is unspecified.
        return (String[]) hashSet.toArray(new String[hashSet.size()]);
    }

    // Rethrows any throwable without requiring it to be declared.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at call sites and the cast is erased, so the original
        // throwable is thrown unchanged; the return type lets callers write throw
        // sneakyThrow(...).
        throw (T) thrown;
    }
}
