/*
 * Checks maps of driver API request parameters against fixed lists of keys, methods, relative
 * paths, content types and body sizes, then registers each accepted ServerRequest in a shared map
 * keyed by its request ID. cancelRequest later finds requests in that same map, flags them
 * cancelled and drops their open connection. Every failed check goes through throwInvalidRequest,
 * so all rejections look the same to the caller. The UUID-shaped patterns are shared by both entry
 * points: one checks request IDs, the others check batch paths.
 */
package unnamed;

import android.content.Context;

import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONObject;

public abstract class DriverApiRequests {
   /**
    * Maps request ID strings to ServerRequest objects; createRequest adds entries with putIfAbsent
    * and cancelRequest reads them.
    */
   public static final ConcurrentHashMap activeRequests = new ConcurrentHashMap();
   public static final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(2, new NamedThreadFactory(0));
   /**
    * Request IDs are lowercase hex groups of 8-4-4-4-12 characters, so uppercase IDs fail this
    * pattern.
    */
   public static final PatternMatcher requestIdPattern = new PatternMatcher("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}");
   /**
    * Matched against the path after the API prefix is stripped; the last segment must be scan_pdf
    * or photo_pdf.
    */
   public static final PatternMatcher batchFilesPattern = new PatternMatcher("documents/batches/[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}/files/(scan_pdf|photo_pdf)");
   public static final PatternMatcher batchCommitPattern = new PatternMatcher("documents/batches/[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}/commit");
   public static final PatternMatcher batchReceiptPattern = new PatternMatcher("documents/batches/[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}/receipt");

   /**
    * The parameter map must hold exactly the single key requestId. Returns true when a registered
    * request was found, even if it had already finished, and false for an unknown ID.
    */
   public static boolean cancelRequest(Map params) {
      if (!Objects.equals(params.keySet(), DriverSupport.singletonSet("requestId"))) {
         throwInvalidRequest();
         // Never reached, because throwInvalidRequest always throws; the throw only ends this
         // branch for the compiler.
         throw null;
      } else {
         Object value = params.get("requestId");
         String requestId;
         if (value instanceof String) {
            requestId = (String)value;
         } else {
            requestId = null;
         }

         if (requestId == null) {
            throwInvalidRequest();
            throw null;
         } else if (!requestIdPattern.matches(requestId)) {
            throwInvalidRequest();
            throw null;
         } else {
            ServerRequest request = (ServerRequest)activeRequests.get(requestId);
            boolean cancelled;
            if (request != null) {
               // The flag is set before the disconnect. When no connection is open yet, only the
               // flag changes.
               request.cancelled = true;
               HttpURLConnection connection = request.activeConnection;
               if (connection != null) {
                  connection.disconnect();
               }

               cancelled = true;
            } else {
               cancelled = false;
            }

            return cancelled;
         }
      }
   }

   /**
    * Always throws the same RequestException. sneakyThrow lets it escape unchecked, and the shared
    * code and message hide which check failed.
    */
   public static void throwInvalidRequest() {
      try {
         throw new RequestException("INVALID_HTTP_REQUEST", "The server operation is not allowed.");
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   /**
    * Checks run in a fixed order: context, allowed keys, request ID, path prefix, method and path,
    * body and content type, size, event rules, then scope. A request is registered only after
    * every check passes. Missing keys pass the key check but fail later checks that need them.
    */
   public static ServerRequest createRequest(Context context, Map params) {
      ErrorGuard.verify(context);
      Set keys = params.keySet();
      for (Object key : keys) {
         // Any key outside these eight rejects the whole request.
         if (!DriverSupport.setOf(new String[]{"requestId", "method", "path", "body", "contentType", "kind", "scope", "expectedRevision"}).contains(key)) {
            throwInvalidRequest();
            throw null;
         }
      }

      Object value = params.get("requestId");
      String requestId;
      if (value instanceof String) {
         requestId = (String)value;
      } else {
         requestId = null;
      }

      if (requestId == null || !requestIdPattern.matches(requestId)) {
         throwInvalidRequest();
         throw null;
      }

      value = params.get("path");
      String fullPath;
      if (value instanceof String) {
         fullPath = (String)value;
      } else {
         fullPath = null;
      }

      if (fullPath == null || !fullPath.startsWith("/api/driver/v1/")) {
         throwInvalidRequest();
         throw null;
      }

      String path;
      if (fullPath.startsWith("/api/driver/v1/")) {
         // The prefix is 15 characters long, so "/api/driver/v1/events" becomes "events".
         path = fullPath.substring(15);
      } else {
         path = fullPath;
      }

      value = params.get("method");
      String method;
      if (value instanceof String) {
         method = (String)value;
      } else {
         method = null;
      }

      if (method == null) {
         throwInvalidRequest();
         throw null;
      }

      boolean allowed;
      // The switch is case-sensitive, so "get" or "Post" falls to default and is rejected.
      switch (method) {
         case "GET":
            allowed = DriverSupport.setOf(new String[]{"bootstrap", "tracking/lease"}).contains(path) || batchReceiptPattern.matches(path);
            break;
         case "PUT":
            allowed = batchFilesPattern.matches(path);
            break;
         case "POST":
            allowed = DriverSupport.setOf(new String[]{"auth/enroll", "auth/revoke", "workspace", "events", "documents/batches", "history/receipts", "assignments/finish"}).contains(path) || batchCommitPattern.matches(path);
            break;
         default:
            allowed = false;
      }

      if (!allowed) {
         throwInvalidRequest();
         throw null;
      }

      value = params.get("body");
      byte[] body;
      if (value instanceof byte[]) {
         body = (byte[])value;
      } else {
         body = null;
      }

      // A body that is absent or null passes this step; a non-null value of any other type than
      // byte[] is rejected.
      if (params.get("body") != null && body == null) {
         throwInvalidRequest();
         throw null;
      }

      value = params.get("contentType");
      String contentType;
      if (value instanceof String) {
         contentType = (String)value;
      } else {
         contentType = null;
      }

      // GET requests carry no body and no content type. PUT needs "application/pdf" and POST needs
      // "application/json", compared exactly, so "application/json; charset=utf-8" is rejected.
      if (method.equals("GET") && (body != null || contentType != null)) {
         throwInvalidRequest();
         throw null;
      }

      if (!method.equals("GET") && (body == null || !Objects.equals(contentType, method.equals("PUT") ? "application/pdf" : "application/json"))) {
         throwInvalidRequest();
         throw null;
      }

      // Empty bodies are rejected. Limits are 33554432 bytes (32 × 1024 × 1024) for PUT and 131072
      // bytes (128 × 1024) for POST, so a 200000-byte JSON POST fails.
      if (body != null && (body.length == 0 || body.length > (method.equals("PUT") ? 33554432 : 131072))) {
         throwInvalidRequest();
         throw null;
      }

      if (path.equals("events") && method.equals("POST")) {
         JSONObject event;
         try {
            // The body must decode as UTF-8 JSON holding an "event" object, and any parse failure
            // is rejected. optString yields an empty string for a missing type, which passes,
            // while isNull is true for an absent or null reverseOf, which also passes.
            event = new JSONObject(new String(body, StandardCharsets.UTF_8)).getJSONObject("event");
         } catch (Exception e) {
            throwInvalidRequest();
            throw null;
         }

         // Corrections and reversals are not accepted through this channel.
         if (Objects.equals(event.optString("type"), "correct_last") || !event.isNull("reverseOf")) {
            throwInvalidRequest();
            throw null;
         }
      }

      Map scopeInfo;
      // Enrollment must carry no kind, scope or expectedRevision, and its scopeInfo stays null.
      // Every other path needs a string kind and a map scope.
      if (path.equals("auth/enroll")) {
         if (params.get("kind") != null || params.get("scope") != null || params.get("expectedRevision") != null) {
            throwInvalidRequest();
            throw null;
         }

         scopeInfo = null;
      } else {
         value = params.get("kind");
         String kind;
         if (value instanceof String) {
            kind = (String)value;
         } else {
            kind = null;
         }

         if (kind == null) {
            throwInvalidRequest();
            throw null;
         }

         value = params.get("scope");
         Map scope;
         if (value instanceof Map) {
            scope = (Map)value;
         } else {
            scope = null;
         }

         if (scope == null) {
            throwInvalidRequest();
            throw null;
         }

         // The scope's apiOrigin entry and expectedRevision are checked before the kind is
         // validated, so failures here come first.
         ErrorGuard.checkApiOrigin(context, scope.get("apiOrigin"));
         long expectedRevision = ArgumentParser.requireLong(params.get("expectedRevision"), "expectedRevision");
         // kind must be identity or workspace, and identity is limited to bootstrap, workspace and
         // auth/revoke. For example, identity on "events" is rejected, while workspace on "events"
         // passes.
         if (!DriverSupport.setOf(new String[]{"identity", "workspace"}).contains(kind) || kind.equals("identity") && !DriverSupport.setOf(new String[]{"bootstrap", "workspace", "auth/revoke"}).contains(path)) {
            throwInvalidRequest();
            throw null;
         }

         scopeInfo = MapBuilders.linkedMapOf(new KeyValue[]{new KeyValue("kind", kind), new KeyValue("scope", scope), new KeyValue("expectedRevision", expectedRevision)});
      }

      // Stores the application context rather than the passed context.
      ServerRequest request = new ServerRequest(context.getApplicationContext(), requestId, path, method, body, contentType, scopeInfo);
      // putIfAbsent makes registration atomic. A second request with an ID that is already active
      // is rejected, and the earlier request stays registered.
      if (activeRequests.putIfAbsent(requestId, request) != null) {
         throwInvalidRequest();
         throw null;
      }

      return request;
   }

   // Rethrows any throwable without declaring it.
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // The cast to T is erased at runtime, so the original throwable, checked or not, is thrown
      // unchanged. The RuntimeException return type only lets callers write "throw
      // sneakyThrow(...)".
      throw (T)thrown;
   }
}
