/*
 * Sends JSON requests over HTTPS to a fixed set of driver endpoints under a base URL taken from
 * the context, and parses each reply as a JSONObject. Each request has a 20-second budget,
 * enforced in two ways. A ConnectionCanceller is scheduled on the shared single-thread executor,
 * and checkDeadline calls between blocking steps also honour the cancelled flag and thread
 * interruption. Redirects, non-JSON bodies, non-identity encodings and oversized bodies are
 * rejected. HTTP statuses map to coded RequestExceptions, and any other exception inside the
 * exchange becomes SERVER_UNAVAILABLE.
 */
package unnamed;

import android.content.Context;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public final class PrivateApiClient {
    /**
     * Caps the whole exchange, including connect, upload and body read. The connect and read
     * timeouts below apply to single socket operations.
     */
    private static final int TOTAL_TIMEOUT_MS = 20_000;
    private static final int CONNECT_TIMEOUT_MS = 7_000;
    private static final int READ_TIMEOUT_MS = 10_000;
    /**
     * Bootstrap replies may be up to 1 MiB (1,048,576 bytes), every other endpoint is capped at
     * 256 KiB, and request bodies at 128 KiB.
     */
    private static final int STANDARD_RESPONSE_LIMIT_BYTES = 256 * 1024;
    private static final int BOOTSTRAP_RESPONSE_LIMIT_BYTES = 1024 * 1024;
    private static final int REQUEST_LIMIT_BYTES = 128 * 1024;
    /**
     * Shared by every client instance, so one thread runs all scheduled cancellers.
     */
    public static final ScheduledExecutorService timeoutExecutor =
        Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory(1));

    public final String baseUrl;
    /**
     * Holds the in-flight connection and is cleared in the request's finally block. Volatile makes
     * the current value visible across threads.
     */
    public volatile HttpsURLConnection activeConnection;
    /**
     * Read by every checkDeadline call; once it is true, the next check aborts the request with
     * SERVER_UNAVAILABLE.
     */
    public volatile boolean cancelled;

    public PrivateApiClient(Context context) {
        this.baseUrl = ErrorGuard.verify(context);
    }

    /**
     * Returns normally only if the client is not cancelled, the thread is not interrupted and the
     * elapsedRealtime clock is still before the deadline; otherwise it throws SERVER_UNAVAILABLE.
     */
    public static final void checkDeadline(PrivateApiClient client, long deadline) {
        if (client.cancelled || Thread.currentThread().isInterrupted() || SystemClock.elapsedRealtime() >= deadline) {
            ThrowHelper.throwWithCode("SERVER_UNAVAILABLE", "The private request exceeded its time limit.");
        }
    }

    // Bit 2 drops the bearer token, bit 4 drops the payload.
    public static JSONObject requestWithDefaults(PrivateApiClient client, String suffix, String bearer, JSONObject payload, int mask) {
        // For example, mask 6 clears both, so request issues an unauthenticated GET; mask 0 passes
        // both through.
        return client.request(suffix, (mask & 2) != 0 ? null : bearer, (mask & 4) != 0 ? null : payload);
    }

    public final JSONObject request(String suffix, String bearer, JSONObject payload) {
        try {
            // Only these four suffixes proceed. Any other suffix, a cancelled client or an
            // interrupted thread falls through to the SERVER_UNAVAILABLE throw after this block.
            if (!this.cancelled
                && !Thread.currentThread().isInterrupted()
                && DriverSupport.setOf(new String[]{"tracking/lease", "gps", "auth/refresh", "bootstrap"}).contains(suffix)) {
                byte[] bodyBytes;
                String text;
                // A null payload produces no body, which also makes the method GET below.
                if (payload != null && (text = payload.toString()) != null) {
                    bodyBytes = text.getBytes(StandardCharsets.UTF_8);
                } else {
                    bodyBytes = null;
                }
                // The limit is measured in UTF-8 bytes, not characters.
                if (bodyBytes != null && bodyBytes.length > REQUEST_LIMIT_BYTES) {
                    ErrorGuard.fail();
                    throw null;
                }
                InputStream inputStream;
                ByteArrayOutputStream buffer;
                OutputStream output;
                URLConnection connection = new URL(this.baseUrl + "/api/driver/v1/" + suffix).openConnection();
                HttpsURLConnection https = (HttpsURLConnection) connection;
                // Redirects are not followed, so a 3xx status surfaces and is rejected explicitly
                // after the response code is read.
                https.setInstanceFollowRedirects(false);
                https.setUseCaches(false);
                https.setConnectTimeout(CONNECT_TIMEOUT_MS);
                https.setReadTimeout(READ_TIMEOUT_MS);
                https.setRequestMethod(payload == null ? "GET" : "POST");
                https.setRequestProperty("Accept", "application/json");
                // Asking for identity matches the later check that refuses any other
                // Content-Encoding.
                https.setRequestProperty("Accept-Encoding", "identity");
                https.setRequestProperty("Connection", "close");
                if (bearer != null) {
                    https.setRequestProperty("Authorization", "Bearer " + bearer);
                }
                this.activeConnection = https;
                // elapsedRealtime is monotonic and unaffected by wall-clock changes, so the
                // deadline cannot jump.
                long deadline = SystemClock.elapsedRealtime() + TOTAL_TIMEOUT_MS;
                // Scheduled for the same 20 seconds as the deadline; the finally block cancels it
                // without interrupting if the request ends first.
                Future<?> canceller = timeoutExecutor.schedule(new ConnectionCanceller(https, 1), 20L, TimeUnit.SECONDS);
                try {
                    checkDeadline(this, deadline);
                    if (bodyBytes != null) {
                        https.setDoOutput(true);
                        https.setRequestProperty("Content-Type", "application/json");
                        // Fixed-length streaming sends the exact byte count as Content-Length
                        // instead of buffering the body inside the connection.
                        https.setFixedLengthStreamingMode(bodyBytes.length);
                        output = https.getOutputStream();
                        try {
                            output.write(bodyBytes);
                        } catch (Throwable failure) {
                            DriverSupport.closeSuppressed(output, failure);
                            throw failure;
                        }
                        output.close();
                        checkDeadline(this, deadline);
                    }
                    // getResponseCode blocks until the headers arrive, which is why the deadline
                    // is checked again right after it.
                    int code = https.getResponseCode();
                    checkDeadline(this, deadline);
                    if (300 <= code && code < 400) {
                        throw new RequestException("SERVER_REDIRECT_REJECTED", "The server redirected a private request.");
                    }
                    // This comes before the generic 401/403 case so gps gets its own code. For
                    // example, a 403 on auth/refresh still yields SESSION_UNAUTHORIZED.
                    if (code == 403 && suffix.equals("gps")) {
                        throw new RequestException("GPS_POLICY_CHANGED", "The tracking permission must be rechecked.");
                    }
                    if (code == 401 || code == 403) {
                        throw new RequestException("SESSION_UNAUTHORIZED", "The current session or tracking permission was revoked.");
                    }
                    // Any other non-2xx status: 409 maps to SERVER_SCOPE_CONFLICT, while others
                    // such as 404 or 500 map to SERVER_UNAVAILABLE.
                    if (!(200 <= code && code < 300)) {
                        throw new RequestException(code == 409 ? "SERVER_SCOPE_CONFLICT" : "SERVER_UNAVAILABLE", "The server did not accept this operation.");
                    }
                    String rawType = https.getContentType();
                    // A missing Content-Type leaves null, which fails the equality check below; a
                    // present one is compared in lowercase.
                    String mimeType = rawType != null ? HeaderParser.trim(HeaderParser.stripParameters(rawType)).toString() : null;
                    if (mimeType != null) {
                        mimeType = mimeType.toLowerCase(Locale.ROOT);
                    }
                    int responseLimit = suffix.equals("bootstrap") ? BOOTSTRAP_RESPONSE_LIMIT_BYTES : STANDARD_RESPONSE_LIMIT_BYTES;
                    if (!Objects.equals(mimeType, "application/json")) {
                        ErrorGuard.fail();
                        throw null;
                    }
                    // The null entry accepts a response without a Content-Encoding header;
                    // otherwise only identity passes.
                    List<String> allowedEncodings = Arrays.asList(new String[]{null, "identity"});
                    String rawEncoding = https.getContentEncoding();
                    String encoding = rawEncoding;
                    if (encoding != null) {
                        encoding = encoding.toLowerCase(Locale.ROOT);
                    }
                    // getContentLengthLong returns -1 when the length is unknown, which passes
                    // here; the read loop still enforces the limit.
                    if (!allowedEncodings.contains(encoding) || https.getContentLengthLong() > responseLimit) {
                        ErrorGuard.fail();
                        throw null;
                    }
                    buffer = new ByteArrayOutputStream();
                    inputStream = https.getInputStream();
                    try {
                        byte[] buffer2 = new byte[4096];
                        while (true) {
                            // The deadline is checked on both sides of each read because one read
                            // may block for up to the read timeout.
                            checkDeadline(this, deadline);
                            int bytesRead = inputStream.read(buffer2);
                            checkDeadline(this, deadline);
                            if (bytesRead < 0) {
                                break;
                            }
                            // The check runs before appending, so a body of exactly the limit
                            // succeeds and one more byte fails.
                            if (buffer.size() + bytesRead > responseLimit) {
                                ErrorGuard.fail();
                                throw null;
                            }
                            buffer.write(buffer2, 0, bytesRead);
                        }
                    } catch (Throwable failure) {
                        DriverSupport.closeSuppressed(inputStream, failure);
                        throw failure;
                    }
                    inputStream.close();
                    // The bytes are decoded as UTF-8; malformed JSON throws JSONException, which
                    // the generic catch below turns into SERVER_UNAVAILABLE.
                    JSONObject result = new JSONObject(buffer.toString(StandardCharsets.UTF_8.name()));
                    return result;
                } catch (RequestException failure) {
                    throw failure;
                } catch (Exception failure) {
                    throw new RequestException("SERVER_UNAVAILABLE", "The private server operation could not be completed.");
                } finally {
                    canceller.cancel(false);
                    this.activeConnection = null;
                    https.disconnect();
                }
            }
            ThrowHelper.throwWithCode("SERVER_UNAVAILABLE", "The server request was cancelled.");
            return null;
        } catch (Throwable thrown) {
            // Whatever was thrown, including the coded RequestExceptions, leaves unchanged through
            // rethrow.
            throw rethrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is unchecked, so nothing is wrapped; the RuntimeException return type only lets
        // callers write throw rethrow(x).
        throw (T) thrown;
    }
}
