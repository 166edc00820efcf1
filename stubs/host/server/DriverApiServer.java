/*
 * The driver API server (a stand-in for the real one, which this machine cannot have; not part of
 * the app). HTTPS on localhost with a self-signed certificate made at start, JSON under
 * /api/driver/v1/. Its state lives in memory: loaded from a seed file (the identity with its
 * installation, the company workspace with membership and epochs, the tracking policy and vehicle
 * binding, assignments, accepted documents) plus what the app sends. It answers what the app
 * calls, computed from that state and the request:
 *   POST auth/refresh {refreshToken, installationId}  -> {credentials} with rotated tokens
 *   GET  bootstrap (bearer)                          -> {identity, workspace{origin}, order}
 *   GET  tracking/lease (workspace bearer)           -> {enabled, policyVersion, serverNow, lease}
 *   POST gps (workspace bearer, a batch)             -> {batchId, trackingSessionId,
 *                                                       acknowledgedThroughSequence, receivedAt}
 *   POST history/receipts (workspace bearer)         -> {serverNow, assignments, documents}
 * Any other path gets 404, a bearer it did not issue (or one rotated away or expired) 401.
 * The host installs trust in its certificate as the device's trust store would (Device.startServer).
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DriverApiServer {
    public static final String PREFIX = "/api/driver/v1/";
    static final List<String> ACTIVE_STATES = Arrays.asList("assigned", "enRoute", "arrived", "departed");
    static final String UUID = "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}";

    /** One issued credential pair: the kind ("identity" or "workspace") and its current tokens. */
    static final class Grant {
        final String kind;
        String accessToken;
        String refreshToken;
        long expiresAt;

        Grant(String kind, JSONObject seed) throws JSONException {
            this.kind = kind;
            this.accessToken = seed.getString("accessToken");
            this.refreshToken = seed.getString("refreshToken");
            this.expiresAt = seed.getLong("accessExpiresAtEpochMs");
        }
    }

    /** A reply: HTTP status and JSON body. */
    static final class Reply {
        final int status;
        final JSONObject body;

        Reply(int status, JSONObject body) {
            this.status = status;
            this.body = body;
        }
    }

    public final HttpsServer https;
    /** The origin the app is pointed at: https://localhost:PORT. */
    public final String origin;
    public final X509Certificate certificate;
    final ExecutorService executor = Executors.newFixedThreadPool(4);
    final SecureRandom random = new SecureRandom();
    final JSONObject identity;
    final JSONObject workspace;
    /** The tracking policy and vehicle binding (a test may change it under the server's lock). */
    public final JSONObject tracking;
    final long accessTtlMillis;
    final List<Grant> grants = new ArrayList<>();
    public final List<JSONObject> assignments;
    public final List<JSONObject> documents;
    /** What the app sent: GPS batches by batchId (with their receipts), in arrival order. */
    public final Map<String, JSONObject> gpsBatches = new LinkedHashMap<>();
    final Map<String, JSONObject> gpsReceipts = new LinkedHashMap<>();
    JSONObject lease;

    DriverApiServer(JSONObject seed, int port) throws Exception {
        this.identity = seed.getJSONObject("identity");
        this.workspace = seed.getJSONObject("workspace");
        this.tracking = seed.getJSONObject("tracking");
        this.accessTtlMillis = seed.optLong("accessTtlMillis", 3_600_000L);
        this.grants.add(new Grant("identity", this.identity));
        this.grants.add(new Grant("workspace", this.workspace));
        this.assignments = objects(seed.optJSONArray("assignments"));
        this.documents = objects(seed.optJSONArray("documents"));
        KeyPair keys = KeyPairGenerator.getInstance("EC").generateKeyPair();
        this.certificate = selfSigned(keys);
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setKeyEntry("server", keys.getPrivate(), new char[0], new X509Certificate[]{this.certificate});
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(store, new char[0]);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        this.https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        this.https.setHttpsConfigurator(new HttpsConfigurator(tls));
        this.https.setExecutor(this.executor);
        this.https.createContext(PREFIX, this::handle);
        this.https.start();
        this.origin = "https://localhost:" + this.https.getAddress().getPort();
    }

    /** Starts a server on the port (0: any free one) with the state in the seed file. */
    public static DriverApiServer start(Path seed, int port) throws Exception {
        return new DriverApiServer(new JSONObject(new String(Files.readAllBytes(seed), StandardCharsets.UTF_8)), port);
    }

    /** The dispatcher turns tracking on or off for the workspace. */
    public synchronized void setTrackingEnabled(boolean enabled) throws JSONException {
        this.tracking.put("enabled", enabled);
    }

    public void stop() {
        this.https.stop(0);
        this.executor.shutdownNow();
    }

    /** A socket factory that trusts this server's certificate, as a device trust store holding it would. */
    public SSLSocketFactory trustingSocketFactory() throws Exception {
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("driver-api", this.certificate);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, trust.getTrustManagers(), null);
        return tls.getSocketFactory();
    }

    static X509Certificate selfSigned(KeyPair keys) throws Exception {
        X500Name name = new X500Name("CN=localhost");
        long now = System.currentTimeMillis();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now), new Date(now - 86_400_000L),
                new Date(now + 30L * 86_400_000L), name, keys.getPublic());
        builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName[]{
                new GeneralName(GeneralName.dNSName, "localhost"), new GeneralName(GeneralName.iPAddress, "127.0.0.1")}));
        return new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withECDSA").build(keys.getPrivate())));
    }

    void handle(HttpExchange exchange) {
        Reply reply;
        try {
            String path = exchange.getRequestURI().getRawPath().substring(PREFIX.length());
            String method = exchange.getRequestMethod();
            byte[] body = exchange.getRequestBody().readAllBytes();
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            String bearer = authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7) : null;
            synchronized (this) {
                reply = answer(method, path, bearer, body);
            }
        } catch (Exception error) {
            reply = error(400, "invalid_request");
        }
        try {
            byte[] bytes = reply.body.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(reply.status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        } catch (Exception ignored) {
            // the app went away (cancelled or timed out)
        } finally {
            exchange.close();
        }
    }

    Reply answer(String method, String path, String bearer, byte[] body) throws Exception {
        String route = method + " " + path;
        if (route.equals("POST auth/refresh")) {
            return refresh(json(body));
        }
        if (!Arrays.asList("GET bootstrap", "GET tracking/lease", "POST gps", "POST history/receipts").contains(route)) {
            return error(404, "not_found");
        }
        Grant grant = null;
        for (Grant candidate : this.grants) {
            if (candidate.accessToken.equals(bearer) && System.currentTimeMillis() < candidate.expiresAt) {
                grant = candidate;
            }
        }
        if (grant == null) {
            return error(401, "unauthorized");
        }
        if (route.equals("GET bootstrap")) {
            return bootstrap(grant);
        }
        if (!grant.kind.equals("workspace")) {
            return error(403, "workspace_required");
        }
        switch (route) {
            case "GET tracking/lease":
                return lease();
            case "POST gps":
                return gps(json(body));
            default:
                return receipts(json(body));
        }
    }

    /** Rotates both tokens of the grant holding the refresh token; the old ones stop working. */
    Reply refresh(JSONObject request) throws JSONException {
        for (Grant grant : this.grants) {
            if (grant.refreshToken.equals(request.optString("refreshToken"))
                    && this.identity.getString("installationId").equals(request.optString("installationId"))) {
                grant.accessToken = token(grant.kind + "-access-");
                grant.refreshToken = token(grant.kind + "-refresh-");
                grant.expiresAt = System.currentTimeMillis() + this.accessTtlMillis;
                JSONObject credentials = new JSONObject().put("scope", scope(grant.kind)).put("accessToken", grant.accessToken)
                        .put("refreshToken", grant.refreshToken).put("accessExpiresAtEpochMs", grant.expiresAt);
                return new Reply(200, new JSONObject().put("credentials", credentials));
            }
        }
        return error(401, "unauthorized");
    }

    /** The identity, the workspace origin (workspace bearer only) and the active assignment of its membership. */
    Reply bootstrap(Grant grant) throws JSONException {
        JSONObject workspace = null;
        JSONObject order = null;
        if (grant.kind.equals("workspace")) {
            workspace = new JSONObject().put("origin", workspaceOrigin());
            for (JSONObject assignment : this.assignments) {
                if (order == null && ACTIVE_STATES.contains(assignment.optString("state"))) {
                    order = copy(assignment).put("companyId", this.workspace.getString("companyId"))
                            .put("membershipId", this.workspace.getString("membershipId"));
                    order.remove("finish");
                }
            }
        }
        JSONObject identity = new JSONObject().put("identityId", this.identity.getString("identityId"))
                .put("installationId", this.identity.getString("installationId"));
        return new Reply(200, new JSONObject().put("identity", identity).put("workspace", workspace == null ? JSONObject.NULL : workspace)
                .put("order", order == null ? JSONObject.NULL : order));
    }

    /** The tracking policy now; with tracking enabled and a vehicle bound, a new lease of leaseMillis. */
    Reply lease() throws JSONException {
        long now = System.currentTimeMillis();
        JSONObject vehicle = this.tracking.optJSONObject("vehicle");
        boolean enabled = this.tracking.getBoolean("enabled");
        this.lease = null;
        if (enabled && vehicle != null) {
            this.lease = new JSONObject().put("trackingSessionId", vehicle.getString("trackingSessionId"))
                    .put("vehicleId", vehicle.getString("vehicleId")).put("vehicleBindingVersion", vehicle.getInt("vehicleBindingVersion"))
                    .put("appBindingVersion", vehicle.getInt("appBindingVersion")).put("trackingPolicyVersion", this.tracking.getInt("policyVersion"))
                    .put("issuedAt", now).put("validUntil", now + this.tracking.getLong("leaseMillis"));
        }
        return new Reply(200, new JSONObject().put("enabled", enabled).put("policyVersion", this.tracking.getInt("policyVersion"))
                .put("serverNow", now).put("lease", this.lease == null ? JSONObject.NULL : this.lease));
    }

    /**
     * A batch of the leased context: 403 when no valid lease covers it (the app leases again),
     * 400 when malformed; a batch sent again gets its first receipt.
     */
    Reply gps(JSONObject batch) throws JSONException {
        String batchId = batch.optString("batchId");
        if (this.gpsReceipts.containsKey(batchId)) {
            return new Reply(200, this.gpsReceipts.get(batchId));
        }
        JSONObject expected = workspaceOrigin();
        if (this.lease == null || System.currentTimeMillis() >= this.lease.getLong("validUntil")) {
            return error(403, "no_valid_lease");
        }
        for (String key : Arrays.asList("trackingSessionId", "vehicleId", "vehicleBindingVersion", "appBindingVersion", "trackingPolicyVersion")) {
            expected.put(key, this.lease.get(key));
        }
        for (Iterator<String> keys = expected.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!Objects.equals(String.valueOf(expected.get(key)), String.valueOf(batch.opt(key)))) {
                return error(403, "context_not_leased");
            }
        }
        JSONArray samples = batch.optJSONArray("samples");
        if (!batchId.matches(UUID) || samples == null || samples.length() == 0) {
            return error(400, "invalid_batch");
        }
        long last = Long.MIN_VALUE;
        for (int i = 0; i < samples.length(); i++) {
            long sequence = samples.getJSONObject(i).getLong("sequence");
            if (sequence <= last) {
                return error(400, "invalid_batch");
            }
            last = sequence;
        }
        JSONObject receipt = new JSONObject().put("batchId", batchId).put("trackingSessionId", batch.getString("trackingSessionId"))
                .put("acknowledgedThroughSequence", last).put("receivedAt", Instant.now().toString());
        this.gpsBatches.put(batchId, batch);
        this.gpsReceipts.put(batchId, receipt);
        return new Reply(200, receipt);
    }

    /** The server's records of the asked assignments and document batches of this workspace. */
    Reply receipts(JSONObject request) throws JSONException {
        JSONArray assignmentIds = request.getJSONArray("assignmentIds");
        JSONArray batchIds = request.getJSONArray("batchIds");
        if (assignmentIds.length() > 50 || batchIds.length() > 50) {
            return error(400, "too_many_ids");
        }
        JSONArray assignments = new JSONArray();
        for (int i = 0; i < assignmentIds.length(); i++) {
            JSONObject assignment = assignment(assignmentIds.getString(i));
            if (assignment != null) {
                assignments.put(assignmentRecord(assignment));
            }
        }
        JSONArray documents = new JSONArray();
        for (int i = 0; i < batchIds.length(); i++) {
            for (JSONObject document : this.documents) {
                JSONObject assignment = assignment(document.getString("assignmentId"));
                if (document.getString("id").equals(batchIds.getString(i)) && assignment != null) {
                    documents.put(new JSONObject().put("id", document.getString("id")).put("status", document.optString("status", "accepted"))
                            .put("orderId", assignment.getString("orderId")).put("assignmentId", assignment.getString("assignmentId"))
                            .put("receivedAt", document.getString("receivedAt")).put("files", document.getJSONArray("files")));
                }
            }
        }
        return new Reply(200, new JSONObject().put("serverNow", Instant.now().toString()).put("assignments", assignments).put("documents", documents));
    }

    /** An assignment as the server reports it; a finished one carries its durable finish receipt. */
    JSONObject assignmentRecord(JSONObject assignment) throws JSONException {
        JSONObject record = copy(assignment);
        JSONObject finish = (JSONObject) record.remove("finish");
        if (finish != null) {
            record.put("finalizedAt", finish.getString("receivedAt"));
            record.put("finishReceipt", new JSONObject().put("id", finish.getString("id")).put("assignmentId", assignment.getString("assignmentId"))
                    .put("orderId", assignment.getString("orderId")).put("version", finish.getInt("version"))
                    .put("receivedAt", finish.getString("receivedAt")).put("completedAt", assignment.getString("completedAt"))
                    .put("durable", true).put("kind", "assignmentFinish").put("documentBatchId", finish.opt("documentBatchId"))
                    .put("completionMode", finish.getString("completionMode")).put("missingCmrReason", finish.opt("missingCmrReason"))
                    .put("origin", workspaceOrigin()));
        }
        return record;
    }

    JSONObject assignment(String assignmentId) {
        for (JSONObject assignment : this.assignments) {
            if (assignment.optString("assignmentId").equals(assignmentId)) {
                return assignment;
            }
        }
        return null;
    }

    /** The scope a credential of the kind is bound to, as the app's session keeps it. */
    JSONObject scope(String kind) throws JSONException {
        JSONObject scope = new JSONObject().put("apiOrigin", this.origin).put("identityId", this.identity.getString("identityId"))
                .put("installationId", this.identity.getString("installationId"));
        if (kind.equals("workspace")) {
            for (String key : Arrays.asList("companyId", "membershipId", "workspaceEpoch", "deviceEpoch")) {
                scope.put(key, this.workspace.get(key));
            }
        }
        return scope;
    }

    JSONObject workspaceOrigin() throws JSONException {
        return new JSONObject().put("companyId", this.workspace.getString("companyId")).put("membershipId", this.workspace.getString("membershipId"))
                .put("installationId", this.identity.getString("installationId")).put("workspaceEpoch", this.workspace.getLong("workspaceEpoch"))
                .put("deviceEpoch", this.workspace.getLong("deviceEpoch"));
    }

    String token(String prefix) {
        byte[] bytes = new byte[24];
        this.random.nextBytes(bytes);
        return prefix + Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    static Reply error(int status, String code) {
        try {
            return new Reply(status, new JSONObject().put("error", code));
        } catch (JSONException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    static JSONObject json(byte[] body) throws JSONException {
        return new JSONObject(new String(body, StandardCharsets.UTF_8));
    }

    static JSONObject copy(JSONObject object) throws JSONException {
        return new JSONObject(object.toString());
    }

    static List<JSONObject> objects(JSONArray array) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.getJSONObject(i));
        }
        return list;
    }
}
