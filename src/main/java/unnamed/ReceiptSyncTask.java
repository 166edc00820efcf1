/*
 * Runs one of two actions chosen by kind: kind 0 checks locally received documents against the
 * server's receipt history, and any other kind returns the current session map. For kind 0 it
 * decrypts the production app state, reads the session's workspace scope, picks a rotated batch of
 * up to 25 received documents and company states using an encrypted cursor offset, and POSTs their
 * assignment and batch ids. The response is checked for size and uniqueness, and each local
 * document is cross-checked field by field against the server's assignment and document records.
 * Up to three verified, requested documents go to a StateSyncTask committed against the session
 * revision, and any throwable escapes unchecked.
 */
package unnamed;

import android.os.SystemClock;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ReceiptSyncTask implements Action {
   /**
    * Selects the branch in run: 0 performs the receipt sync, and every other value only reads the
    * session.
    */
   public final int kind;

   /**
    * Supplies the activity used for every store and for the request.
    */
   public final DriverNativeBridge source;

   public ReceiptSyncTask(DriverNativeBridge source, int kind) {
      this.kind = kind;
      this.source = source;
   }

   @Override
   public final Object run() {
      // Checked exceptions from JSON parsing and the stores are rethrown unchecked by the catch at
      // the end, so callers see them as runtime exceptions.
      try {
         switch (this.kind) {
            case 0: {
               HostActivity activity = this.source.activity;
               ErrorGuard.verify(activity);
               AppStateStore stateStore = ContextCodec.appStateStore(activity, "production");
               byte[] stateBytes = stateStore.readDecrypted();
               // No stored state (null from readDecrypted) means nothing to sync, so the task
               // returns null.
               if (stateBytes == null) {
                  return null;
               }

               Charset charset = StandardCharsets.UTF_8;
               JSONObject state = new JSONObject(new String(stateBytes, charset));
               CredentialSessionStore sessionStore = new CredentialSessionStore(activity);
               Map session = sessionStore.sessionMap();
               Object scopeValue = session.get("workspaceScope");
               Map scope;
               // A missing or non-map workspaceScope also ends the task with null, since every
               // later selection, the request and the commit are keyed by the scope.
               if (scopeValue instanceof Map) {
                  scope = (Map) scopeValue;
               } else {
                  scope = null;
               }

               if (scope == null) {
                  return null;
               }

               ArrayList receivedDocuments = AssignmentSync.selectReceivedDocuments(state, scope);
               List companyStates = AssignmentSync.collectCompanyStates(state, scope);
               // Returns early only when both lists are empty; one non-empty list is enough to
               // make the request.
               if (receivedDocuments.isEmpty() && companyStates.isEmpty()) {
                  return null;
               }

               // The cursor has its own encrypted store, which is passed on to StateSyncTask
               // together with the offset.
               AppStateStore cursorStore = new AppStateStore(activity, "driver_history_cursor.v1.enc", "tallevan.driver.retention.v1", "history-cursor-v1", 4096);
               byte[] cursorBytes = cursorStore.readDecrypted();
               JSONObject cursor;
               if (cursorBytes != null) {
                  cursor = new JSONObject(new String(cursorBytes, charset));
               } else {
                  cursor = null;
               }

               int offset;
               // A cursor whose origin does not match the current company scope is ignored and the
               // offset restarts at zero; a negative stored offset is clamped to zero.
               if (cursor != null && AssignmentSync.matchesCompanyOrigin(cursor, scope)) {
                  int storedOffset = cursor.optInt("offset", 0);
                  offset = storedOffset < 0 ? 0 : storedOffset;
               } else {
                  offset = 0;
               }

               // Rotate both lists by the stored cursor offset and send at most 25 entries of each.
               int documentShift = offset % Math.max(1, receivedDocuments.size());
               // Example: 7 documents and offset 10 give a shift of 10 % 7 = 3, so the batch is
               // elements 3..6 followed by 0..2. Math.max(1, size) keeps the modulo defined for an
               // empty list, giving shift 0 and an empty batch.
               List documentBatch = ListJoiner.take(ListJoiner.concat(ListJoiner.drop(receivedDocuments, documentShift), ListJoiner.take(receivedDocuments, documentShift)), 25);
               // Company states use the same offset but their own list size, so the two rotations
               // differ when the sizes differ.
               int stateShift = offset % Math.max(1, companyStates.size());
               List stateBatch = ListJoiner.take(ListJoiner.concat(ListJoiner.drop(companyStates, stateShift), ListJoiner.take(companyStates, stateShift)), 25);

               JSONObject request = new JSONObject();
               ArrayList documentAssignmentIds = new ArrayList<>(CollectionSizes.sizeOrDefault(documentBatch));
               // Each document must carry origin.assignmentId; a missing key throws and aborts the
               // whole run.
               for (JSONObject document : (List<JSONObject>) documentBatch) {
                  documentAssignmentIds.add(document.getJSONObject("origin").getString("assignmentId"));
               }

               ArrayList stateAssignmentIds = new ArrayList<>(CollectionSizes.sizeOrDefault(stateBatch));
               for (JSONObject companyState : (List<JSONObject>) stateBatch) {
                  stateAssignmentIds.add(companyState.getString("assignmentId"));
               }

               // The LinkedHashSet drops ids shared by a document and a company state and keeps
               // first-seen order, with document ids first.
               List uniqueAssignmentIds = ListJoiner.toList(new LinkedHashSet<>(ListJoiner.concat(documentAssignmentIds, stateAssignmentIds)));
               JSONObject withAssignments = request.put("assignmentIds", new JSONArray(uniqueAssignmentIds));
               // batchIds lists only document ids; company states contribute only assignment ids.
               ArrayList batchIds = new ArrayList<>(CollectionSizes.sizeOrDefault(documentBatch));
               for (JSONObject document : (List<JSONObject>) documentBatch) {
                  batchIds.add(document.getString("id"));
               }

               JSONObject body = withAssignments.put("batchIds", new JSONArray(batchIds));
               // Timed with the monotonic elapsed clock, so wall-clock changes do not affect the
               // deadline check after the request.
               long startedAt = SystemClock.elapsedRealtime();
               // expectedRevision carries the session revision read at the start, and the body is
               // the JSON request encoded as UTF-8 bytes.
               KeyValue[] requestEntries = new KeyValue[]{
                  new KeyValue("requestId", UUID.randomUUID().toString()),
                  new KeyValue("method", "POST"),
                  new KeyValue("path", "/api/driver/v1/history/receipts"),
                  new KeyValue("kind", "workspace"),
                  new KeyValue("scope", scope),
                  new KeyValue("expectedRevision", session.get("revision")),
                  new KeyValue("contentType", "application/json"),
                  new KeyValue("body", body.toString().getBytes(charset))
               };
               Map response = DriverApiRequests.createRequest(activity, MapBuilders.linkedMapOf(requestEntries)).execute();
               // Any status other than the Integer 200, or a round trip longer than 25 seconds,
               // discards the response and returns null before anything is committed.
               if (!Objects.equals(response.get("status"), 200) || SystemClock.elapsedRealtime() - startedAt > 25000L) {
                  return null;
               }

               JSONObject responseJson = new JSONObject(new String((byte[]) response.get("body"), charset));
               // Ids of the documents actually sent, used later to keep only requested documents
               // and to order them.
               ArrayList requestedBatchIds = new ArrayList<>(CollectionSizes.sizeOrDefault(documentBatch));
               for (JSONObject document : (List<JSONObject>) documentBatch) {
                  requestedBatchIds.add(document.getString("id"));
               }

               // serverNow is the server's clock: it bounds each completedAt below and is passed
               // to validateAssignmentFinish.
               long serverNow = AssignmentSync.parseIsoMillis(responseJson.getString("serverNow"));
               List assignments = AssignmentSync.toJsonObjectList(responseJson.getJSONArray("assignments"));
               // A response with more than 50 assignments or more than 50 documents fails the
               // requirement before any per-document work.
               if (assignments.size() > 50) {
                  ThrowHelper.throwIllegalArgument("Failed requirement.");
                  return null;
               }

               List serverDocuments = AssignmentSync.toJsonObjectList(responseJson.getJSONArray("documents"));
               if (serverDocuments.size() > 50) {
                  ThrowHelper.throwIllegalArgument("Failed requirement.");
                  return null;
               }

               ArrayList assignmentKeys = new ArrayList<>(CollectionSizes.sizeOrDefault(assignments));
               for (Object assignment : assignments) {
                  assignmentKeys.add(((JSONObject) assignment).getString("assignmentId"));
               }

               // Duplicate assignmentIds fail the requirement, because the distinct count must
               // equal the list size; for example, ids [a, b, a] give 2 against 3.
               if (ListJoiner.distinct(assignmentKeys).size() != assignments.size()) {
                  ThrowHelper.throwIllegalArgument("Failed requirement.");
                  return null;
               }

               ArrayList serverDocumentIds = new ArrayList<>(CollectionSizes.sizeOrDefault(serverDocuments));
               for (Object serverDocument : serverDocuments) {
                  serverDocumentIds.add(((JSONObject) serverDocument).getString("id"));
               }

               // Document ids in the response must likewise be unique.
               if (ListJoiner.distinct(serverDocumentIds).size() != serverDocuments.size()) {
                  ThrowHelper.throwIllegalArgument("Failed requirement.");
                  return null;
               }

               // Keep only local documents whose server receipt matches them exactly.
               ArrayList localDocuments = AssignmentSync.selectReceivedDocuments(state, scope);
               // Verification reselects the received documents from the full state rather than
               // using the batch; the batch filter is applied afterwards.
               ArrayList verifiedDocuments = new ArrayList<>();
               for (Object item : localDocuments) {
                  JSONObject document = (JSONObject) item;
                  try {
                     JSONObject origin = document.getJSONObject("origin");
                     JSONObject assignment = null;
                     boolean assignmentFound = false;
                     // Looks for exactly one assignment with the document's assignmentId, and a
                     // second match resets it to null, so zero or duplicate matches both fail the
                     // check below.
                     for (Object candidate : assignments) {
                        if (Objects.equals(((JSONObject) candidate).optString("assignmentId"), origin.optString("assignmentId"))) {
                           if (assignmentFound) {
                              assignment = null;
                              break;
                           }
                           assignment = (JSONObject) candidate;
                           assignmentFound = true;
                        }
                     }

                     JSONObject serverDocument = null;
                     boolean serverDocumentFound = false;
                     // The same single-match lookup is done for the server document, by id.
                     for (Object candidate : serverDocuments) {
                        if (Objects.equals(((JSONObject) candidate).optString("id"), document.optString("id"))) {
                           if (serverDocumentFound) {
                              serverDocument = null;
                              break;
                           }
                           serverDocument = (JSONObject) candidate;
                           serverDocumentFound = true;
                        }
                     }

                     JSONObject receipt = document.getJSONObject("receipt");
                     if (assignment == null || serverDocument == null) {
                        throw new IllegalArgumentException("Failed requirement.");
                     }
                     // Only completed assignments count, and a finish in without_cmr mode is
                     // rejected.
                     if (!Objects.equals(assignment.getString("state"), "completed")) {
                        throw new IllegalArgumentException("Failed requirement.");
                     }

                     long completedAt = AssignmentSync.parseIsoMillis(assignment.getString("completedAt"));
                     long receivedAt = AssignmentSync.parseIsoMillis(serverDocument.getString("receivedAt"));
                     // The finish record is derived from the local state for this assignment and
                     // must share the document's origin.
                     JSONObject finish = AssignmentSync.validateAssignmentFinish(state, scope, assignment, serverNow);
                     if (Objects.equals(finish.optString("completionMode"), "without_cmr")) {
                        throw new IllegalArgumentException("Failed requirement.");
                     }
                     if (!AssignmentSync.sameOrigin(origin, finish.getJSONObject("origin"))) {
                        throw new IllegalArgumentException("Failed requirement.");
                     }
                     if (completedAt > serverNow) {
                        throw new IllegalArgumentException("Failed requirement.");
                     }
                     // The server's receivedAt may not be later than the finish's receivedAt, and
                     // the receipt's receivedAt must later equal the server's exactly.
                     if (receivedAt > AssignmentSync.parseIsoMillis(finish.getString("receivedAt"))) {
                        throw new IllegalArgumentException("Failed requirement.");
                     }
                     if (!Objects.equals(document.getString("orderId"), origin.getString("orderId"))) {
                        throw new IllegalArgumentException("Failed requirement.");
                     }
                     if (!Objects.equals(assignment.getString("orderId"), document.getString("orderId"))) {
                        throw new IllegalArgumentException("Failed requirement.");
                     }
                     // The server must have accepted the document for the same order and
                     // assignment.
                     if (!(Objects.equals(serverDocument.getString("status"), "accepted")
                           && Objects.equals(serverDocument.getString("orderId"), document.getString("orderId"))
                           && Objects.equals(serverDocument.getString("assignmentId"), origin.getString("assignmentId")))) {
                        throw new IllegalArgumentException("Failed requirement.");
                     }
                     // The local receipt must be a durable documentBatch receipt that carries the
                     // document's own id.
                     if (!(Objects.equals(receipt.get("durable"), Boolean.TRUE)
                           && Objects.equals(receipt.getString("kind"), "documentBatch"))) {
                        throw new IllegalArgumentException("Failed requirement.");
                     }
                     if (!Objects.equals(receipt.getString("id"), document.getString("id"))) {
                        throw new IllegalArgumentException("Failed requirement.");
                     }

                     // Receipt and origin must agree on order, assignment and stop ids; getString
                     // throws when a key is absent, which also drops the document.
                     for (String key : (List<String>) Arrays.asList(new String[]{"orderId", "assignmentId", "stopId"})) {
                        if (!Objects.equals(receipt.getString(key), origin.getString(key))) {
                           throw new IllegalArgumentException("Failed requirement.");
                        }
                     }

                     // The receipt's origin must match the current company scope and carry the
                     // same workspace and device epochs as the document's origin.
                     if (!AssignmentSync.matchesCompanyOrigin(receipt.getJSONObject("origin"), scope)) {
                        throw new IllegalArgumentException("Failed requirement.");
                     }

                     for (String key : (List<String>) Arrays.asList(new String[]{"workspaceEpoch", "deviceEpoch"})) {
                        if (!Objects.equals(receipt.getJSONObject("origin").get(key), origin.get(key))) {
                           throw new IllegalArgumentException("Failed requirement.");
                        }
                     }

                     // JSONObject.get throws on a missing key, so policyVersion and retainOriginal
                     // must be present on both sides as well as equal.
                     if (!Objects.equals(receipt.get("policyVersion"), document.get("policyVersion"))) {
                        throw new IllegalArgumentException("Failed requirement.");
                     }
                     if (!Objects.equals(receipt.get("retainOriginal"), document.get("retainOriginal"))) {
                        throw new IllegalArgumentException("Failed requirement.");
                     }
                     if (AssignmentSync.parseIsoMillis(receipt.getString("receivedAt")) != receivedAt) {
                        throw new IllegalArgumentException("Failed requirement.");
                     }

                     // Server and receipt variant maps must be equal, and each entry's key is
                     // compared with the document's SHA-256 field for that variant.
                     LinkedHashMap files = AssignmentSync.parseScanVariants(serverDocument.getJSONArray("files"));
                     if (!files.equals(AssignmentSync.parseScanVariants(receipt.getJSONArray("files")))) {
                        throw new IllegalArgumentException("Failed requirement.");
                     }
                     if (!Objects.equals(((KeyValue) files.get("scan_pdf")).key, document.getString("scanPdfSha256"))) {
                        throw new IllegalArgumentException("Failed requirement.");
                     }
                     // The variant set must be exactly scan_pdf and photo_pdf when retainOriginal
                     // is true, and otherwise only scan_pdf.
                     if (!Objects.equals(files.keySet(),
                           Objects.equals(document.get("retainOriginal"), Boolean.TRUE)
                                 ? DriverSupport.setOf(new String[]{"scan_pdf", "photo_pdf"})
                                 : DriverSupport.singletonSet("scan_pdf"))) {
                        throw new IllegalArgumentException("Failed requirement.");
                     }
                     // The photo_pdf hash is checked only when that variant is present, which the
                     // set check above ties to retainOriginal.
                     if (files.containsKey("photo_pdf")
                           && !Objects.equals(((KeyValue) files.get("photo_pdf")).key, document.getString("photoPdfSha256"))) {
                        throw new IllegalArgumentException("Failed requirement.");
                     }

                     // Reached only when every check passed; any exception skips this document and
                     // verification goes on with the next one.
                     verifiedDocuments.add(document);
                  } catch (Exception e) {
                     // Documents that fail verification are left out.
                  }
               }

               // Keeps only verified documents that were in this request's batch, so documents
               // verified but outside the rotated window are not confirmed.
               ArrayList requestedDocuments = new ArrayList<>();
               for (Object item : verifiedDocuments) {
                  if (requestedBatchIds.contains(((JSONObject) item).getString("id"))) {
                     requestedDocuments.add(item);
                  }
               }

               // The comparator is built from the requested ids; lists of zero or one item are
               // copied without sorting.
               IdOrderComparator comparator = new IdOrderComparator(requestedBatchIds);
               List orderedDocuments;
               if (requestedDocuments.size() <= 1) {
                  orderedDocuments = ListJoiner.toList(requestedDocuments);
               } else {
                  Object[] items = requestedDocuments.toArray(new Object[0]);
                  if (items.length > 1) {
                     Arrays.sort(items, comparator);
                  }
                  orderedDocuments = Arrays.asList(items);
               }

               // At most three documents are confirmed per run.
               List confirmedDocuments = ListJoiner.take(orderedDocuments, 3);
               // verifyScope checks the session read at the start, then the revision is reread and
               // commitWorkspace receives it with a StateSyncTask holding the original state
               // bytes, cursor store, offset, confirmed documents and response.
               sessionStore.verifyScope(session);
               Object revision = sessionStore.sessionMap().get("revision");
               return (String) sessionStore.commitWorkspace(((Number) revision).longValue(), scope,
                     new StateSyncTask(stateStore, stateBytes, cursorStore, scope, offset, activity, confirmedDocuments, state, responseJson));
            }
            default:
               // Any kind other than 0 returns a fresh session map without making a request.
               return new CredentialSessionStore(this.source.activity).sessionMap();
         }
      } catch (Throwable thrown) {
         // The return type lets this be written as a throw statement, while the original
         // throwable, checked or not, propagates unchanged.
         throw rethrowUnchecked(thrown);
      }
   }

   // Rethrows checked exceptions without declaring them.
   private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
      // T is inferred as RuntimeException at the call site and the cast is erased at runtime, so
      // the original throwable is thrown as is and the method never returns normally.
      throw (T) thrown;
   }
}
