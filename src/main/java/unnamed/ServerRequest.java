/*
 * Performs one HTTPS call to a private driver API and returns its status, body bytes and media
 * type as a map. execute checks for cancellation and a deadline around each blocking step, and
 * ties the call to a stored session revision when params are given. It rejects redirects and any
 * response that is not JSON, not identity-encoded, or larger than the limit. The finally block
 * stops the scheduled task, disconnects, and removes this request from
 * DriverApiRequests.activeRequests under its key.
 */
package unnamed;

import android.content.Context;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

public final class ServerRequest {
    public final Context context;
    public final String key;
    public final String path;
    public final String method;
    public final byte[] body;
    public final String contentType;
    public final Map params;
    /**
     * Set while execute holds a connection and cleared in finally; volatile so the write is
     * visible to other threads.
     */
    public volatile HttpsURLConnection activeConnection;
    /**
     * Checked by checkDeadline and by the generic catch, where it chooses REQUEST_CANCELLED over
     * SERVER_UNAVAILABLE.
     */
    public volatile boolean cancelled;

    public ServerRequest(Context appContext, String key, String path, String method, byte[] body, String contentType, Map params) {
        this.context = appContext;
        this.key = key;
        this.path = path;
        this.method = method;
        this.body = body;
        this.contentType = contentType;
        this.params = params;
    }

    /**
     * Cancellation and thread interruption are checked before time, so a late cancelled request
     * reports REQUEST_CANCELLED. The deadline is in elapsedRealtime milliseconds, which ignore
     * wall-clock changes.
     */
    public static final void checkDeadline(ServerRequest serverRequest, long deadline) {
        if (serverRequest.cancelled || Thread.currentThread().isInterrupted()) {
            ThrowHelper.throwWithCode("REQUEST_CANCELLED", "The private request was cancelled.");
            return;
        }
        if (SystemClock.elapsedRealtime() >= deadline) {
            ThrowHelper.throwWithCode("SERVER_UNAVAILABLE", "The private request exceeded its time limit.");
        }
    }

    public final Map execute() {
        // For example, a PUT started at elapsedRealtime 5000 gets deadline 65000, and any other
        // method gets 25000.
        long timeoutMs = this.method.equals("PUT") ? 60000L : 20000L;
        long deadline = SystemClock.elapsedRealtime() + timeoutMs;
        Future scheduledFuture = null;
        HttpsURLConnection httpsURLConnection = null;
        try {
            checkDeadline(this, deadline);
            CredentialSessionStore credentialSessionStore = new CredentialSessionStore(this.context);
            Map params = this.params;
            // The session and scoped credentials are looked up only when params exist. Without
            // params there is no Authorization header and no revision check.
            Map sessionMap = params != null ? credentialSessionStore.sessionMap() : null;
            Map credentials = null;
            if (params != null) {
                Object credentialsValue = credentialSessionStore.getScopedCredentials(params).get("credentials");
                if (credentialsValue instanceof Map) {
                    credentials = (Map) credentialsValue;
                }
            }
            // The stored revision must equal params' expectedRevision under Objects.equals, so two
            // nulls match. On a mismatch the request stops before any connection is opened.
            if (sessionMap != null && !Objects.equals(sessionMap.get("revision"), this.params != null ? this.params.get("expectedRevision") : null)) {
                throw new RequestException("SESSION_REVISION_CONFLICT", "The session changed before the request.");
            }
            String origin = ErrorGuard.verify(this.context);
            String url = origin.concat("/api/driver/v1/").concat(this.path);
            URLConnection openConnection = new URL(url).openConnection();
            // A non-HTTPS origin makes this cast fail, and the generic catch turns that into
            // SERVER_UNAVAILABLE.
            httpsURLConnection = (HttpsURLConnection) openConnection;
            this.activeConnection = httpsURLConnection;
            // Watchdog that fires once the overall time budget is spent
            scheduledFuture = DriverApiRequests.scheduler.schedule(new ConnectionCanceller(httpsURLConnection, 0), timeoutMs, TimeUnit.MILLISECONDS);
            checkDeadline(this, deadline);
            // Redirects are not followed, so 3xx codes reach the rejection below.
            httpsURLConnection.setInstanceFollowRedirects(false);
            httpsURLConnection.setUseCaches(false);
            // These per-operation limits of 7 s to connect and 10 s per read sit inside the
            // overall budget. The deadline checks catch slow progress that stays under them.
            httpsURLConnection.setConnectTimeout(7000);
            httpsURLConnection.setReadTimeout(10000);
            httpsURLConnection.setRequestMethod(this.method);
            httpsURLConnection.setRequestProperty("Accept", "application/json");
            // Asks for an uncompressed body, which matches the later rejection of any other
            // Content-Encoding.
            httpsURLConnection.setRequestProperty("Accept-Encoding", "identity");
            httpsURLConnection.setRequestProperty("Connection", "close");
            if (credentials != null) {
                Object accessToken = credentials.get("accessToken");
                if (accessToken != null) {
                    httpsURLConnection.setRequestProperty("Authorization", "Bearer " + accessToken);
                }
            }
            if (this.body != null) {
                httpsURLConnection.setDoOutput(true);
                // Fixed-length streaming sends a Content-Length and keeps the connection from
                // buffering the whole body.
                httpsURLConnection.setFixedLengthStreamingMode(this.body.length);
                httpsURLConnection.setRequestProperty("Content-Type", this.contentType);
                OutputStream outputStream = httpsURLConnection.getOutputStream();
                try {
                    int length = 0;
                    while (length < this.body.length) {
                        checkDeadline(this, deadline);
                        // Writes chunks of at most 65536 bytes, checking before and after each
                        // one. For example, a 150000-byte body goes out as 65536, 65536 and 18928.
                        int min = Math.min(65536, this.body.length - length);
                        outputStream.write(this.body, length, min);
                        length += min;
                        checkDeadline(this, deadline);
                    }
                } catch (Throwable th) {
                    // On failure the stream and the error go to closeSuppressed before the
                    // rethrow; the success path passes null.
                    DriverSupport.closeSuppressed(outputStream, th);
                    throw th;
                }
                DriverSupport.closeSuppressed(outputStream, null);
            }
            // getResponseCode blocks until the headers arrive, so the deadline is checked right
            // after it.
            int responseCode = httpsURLConnection.getResponseCode();
            checkDeadline(this, deadline);
            if (300 <= responseCode && responseCode < 400) {
                throw new RequestException("SERVER_REDIRECT_REJECTED", "A private server request was redirected.");
            }
            String contentType = httpsURLConnection.getContentType();
            String trimmedType = contentType != null ? HeaderParser.trim(HeaderParser.stripParameters(contentType)).toString() : null;
            // A missing Content-Type gives null here and fails the JSON check.
            String mediaType = trimmedType != null ? trimmedType.toLowerCase(Locale.ROOT) : null;
            if (!Objects.equals(mediaType, "application/json")) {
                throw new RequestException("INVALID_HTTP_RESPONSE", "The server response was not bounded JSON.");
            }
            // Only a missing or "identity" encoding is accepted. A declared length over 1048576
            // bytes fails early, while -1 for an unknown length passes and is bounded by the read
            // loop.
            List list = Arrays.asList(new String[]{null, "identity"});
            String contentEncoding = httpsURLConnection.getContentEncoding();
            if (!list.contains(contentEncoding != null ? contentEncoding.toLowerCase(Locale.ROOT) : null) || httpsURLConnection.getContentLengthLong() > 1048576L) {
                throw new RequestException("INVALID_HTTP_RESPONSE", "The server response was not bounded JSON.");
            }
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // 2xx responses read the input stream and others read the error stream. If that stream
            // is null, the body is empty but the status is still returned.
            InputStream inputStream = 200 <= responseCode && responseCode < 300 ? httpsURLConnection.getInputStream() : httpsURLConnection.getErrorStream();
            if (inputStream != null) {
                try {
                    byte[] buffer = new byte[8192];
                    while (true) {
                        checkDeadline(this, deadline);
                        int read = inputStream.read(buffer);
                        checkDeadline(this, deadline);
                        if (read < 0) {
                            break;
                        }
                        // The size is checked before writing, so the buffer never exceeds 1048576
                        // bytes. For example, 1048000 stored plus an 8192-byte read throws.
                        if (byteArrayOutputStream.size() + read > 1048576) {
                            throw new RequestException("INVALID_HTTP_RESPONSE", "The response limit was exceeded.");
                        }
                        byteArrayOutputStream.write(buffer, 0, read);
                    }
                } catch (Throwable th) {
                    DriverSupport.closeSuppressed(inputStream, th);
                    throw th;
                }
                inputStream.close();
            }
            checkDeadline(this, deadline);
            if (sessionMap != null) {
                // The session read at the start is passed to verifyScope only after the response
                // is fully read.
                credentialSessionStore.verifyScope(sessionMap);
            }
            return MapBuilders.linkedMapOf(new KeyValue[]{new KeyValue("status", Integer.valueOf(responseCode)), new KeyValue("body", byteArrayOutputStream.toByteArray()), new KeyValue("contentType", mediaType)});
        } catch (RequestException e) {
            throw e;
        } catch (Exception e) {
            if (this.cancelled) {
                throw new RequestException("REQUEST_CANCELLED", "The private request was cancelled.");
            }
            throw new RequestException("SERVER_UNAVAILABLE", "The private server request could not be completed.");
        } finally {
            if (scheduledFuture != null) {
                // cancel(false) keeps a pending task from running but does not interrupt one
                // already running.
                scheduledFuture.cancel(false);
            }
            this.activeConnection = null;
            if (httpsURLConnection != null) {
                httpsURLConnection.disconnect();
            }
            // The two-argument remove drops the entry only if it still maps to this request, so a
            // newer request under the same key stays in place.
            DriverApiRequests.activeRequests.remove(this.key, this);
        }
    }
}
