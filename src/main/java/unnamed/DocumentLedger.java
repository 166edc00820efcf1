/*
 * Keeps an encrypted JSON ledger of document blobs and camera captures, with each blob's bytes in
 * its own encrypted store whose path is built from the origin id and blob id. Changes follow a
 * read, change, write pattern: readLedger parses the whole ledger, callers edit the returned
 * JSONObject and its nested "blobs", "captures" and "purges" maps in place, and writeLedger
 * serialises the whole object back. createBlob records a blob as "writing" before storing bytes
 * and then marks it "ready" with a size and hash, which readBlob checks on every read.
 * loadCaptureMetadata turns a camera temporary file into a blob or a cancellation, and
 * purgeCapture checks a document against the ledger and the caller's state before removing its
 * blobs and captures. Both of those hold LOCK for their whole run.
 */
package unnamed;

import android.content.Context;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Encrypted ledger of document blobs and camera captures, with idempotent document purging.
 */
public final class DocumentLedger {
    /** Guards every read-modify-write of the ledger. */
    public static final Object LOCK = new Object();
    /**
     * The regex accepts only lowercase hex in the 8-4-4-4-12 layout, which is the form
     * UUID.randomUUID().toString() produces; ids are checked against it before they become part of
     * a store path.
     */
    public static final PatternMatcher UUID_PATTERN =
            new PatternMatcher("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}");
    /**
     * The application context is kept rather than the caller's context, so the ledger does not
     * hold onto a shorter-lived component.
     */
    public final Context appContext;
    public final AppStateStore store;

    public DocumentLedger(Context context) {
        appContext = context.getApplicationContext();
        // Every instance passes the same fixed names, so all of them read and write one shared
        // ledger store; LOCK is static for the same reason.
        store = new AppStateStore(
                appContext,
                "driver_document_ledger.v1.enc",
                "tallevan.driver.document.metadata.v1",
                "document-ledger-v1",
                2_097_152);
    }

    /**
     * Idempotently purge one document with its blobs and captures, recording the
     * purge before deleting so that a retry can complete it.
     */
    public static void purgeCapture(DocumentLedger owner, JSONObject document, JSONObject state)
            throws IOException, NoSuchAlgorithmException, JSONException, RequestException {
        // The lock covers the whole check-then-delete sequence. readBlob takes LOCK again further
        // down, which works because Java monitors are reentrant.
        synchronized (LOCK) {
            // blobs and captures are live references into ledger, so removing keys from them later
            // changes what writeLedger serialises.
            JSONObject ledger = owner.readLedger();
            JSONObject blobs = ledger.getJSONObject("blobs");
            JSONObject captures = ledger.getJSONObject("captures");
            Origin origin = ArgumentParser.parseDocumentOrigin(
                    ProfileInstallerCodec.jsonToMap(document.getJSONObject("origin")));
            String documentId = document.getString("id");
            // The fingerprint is the hash of the document's JSON text; a retried purge must send
            // identical text to match the stored entry.
            String fingerprint = ProfileInstallerCodec.sha256Hex(
                    document.toString().getBytes(StandardCharsets.UTF_8));
            // Created on demand because readLedger does not require a "purges" map.
            JSONObject purges = ledger.optJSONObject("purges");
            if (purges == null) {
                purges = new JSONObject();
                ledger.put("purges", purges);
            }
            // Finished purge entries are dropped once their document no longer appears in state.
            // Unfinished ones are kept so that a retry can still complete them. The keys are
            // copied into a list first so that removal does not happen while purges.keys() is
            // being iterated.
            List<String> knownDocumentIds = new ArrayList<>();
            for (JSONObject item : (List<JSONObject>) AssignmentSync.toJsonObjectList(state.optJSONArray("documents")))
                knownDocumentIds.add(item.optString("id"));
            Set<String> known = ListJoiner.toSet(knownDocumentIds);
            for (String purgedDocumentId : Sequences.<String>toList(Sequences.asSequence(purges.keys())))
                if (!known.contains(purgedDocumentId)
                        && purges.getJSONObject(purgedDocumentId).optBoolean("complete"))
                    purges.remove(purgedDocumentId);
            List<JSONObject> pages = AssignmentSync.toJsonObjectList(document.getJSONArray("pages"));
            // A document must have between 1 and 10 pages; 0 or 11 pages fails.
            if (pages.isEmpty() || pages.size() > 10)
                throw new IllegalArgumentException("Failed requirement.");
            // The set removes duplicates and keeps insertion order, so a blob id shared by two
            // pages is deleted once, and the purge entry lists ids in a stable order.
            LinkedHashSet<String> blobIds = new LinkedHashSet<>();
            blobIds.add(document.getString("scanPdfBlobId"));
            if (document.optBoolean("retainOriginal"))
                blobIds.add(document.getString("photoPdfBlobId"));
            LinkedHashSet<String> captureIds = new LinkedHashSet<>();
            for (JSONObject page : pages) {
                // Every page must carry the same origin identity as the document itself.
                if (!Objects.equals(ArgumentParser.parseDocumentOrigin(
                        ProfileInstallerCodec.jsonToMap(page.getJSONObject("origin"))).identity, origin.identity))
                    throw new IllegalArgumentException("Failed requirement.");
                blobIds.add(page.getString("sourceBlobId"));
                blobIds.add(page.getString("scanBlobId"));
                captureIds.add(page.getString("captureId"));
            }
            // Ids are validated here, before any of them reaches blobStore or a ledger lookup.
            for (String id : blobIds)
                if (!UUID_PATTERN.matches(id))
                    throw new IllegalArgumentException("Failed requirement.");
            for (String id : captureIds)
                if (!UUID_PATTERN.matches(id))
                    throw new IllegalArgumentException("Failed requirement.");
            // others holds every state document whose id differs from the one being purged; only
            // these are checked for sharing below.
            List<JSONObject> documents = AssignmentSync.toJsonObjectList(state.optJSONArray("documents"));
            List<JSONObject> others = new ArrayList<>();
            for (JSONObject item : documents)
                if (!Objects.equals(item.optString("id"), documentId))
                    others.add(item);
            // No other document may share a blob or capture with the one being purged.
            for (JSONObject other : others) {
                if (blobIds.contains(other.optString("scanPdfBlobId"))
                        || blobIds.contains(other.optString("photoPdfBlobId")))
                    throw new IllegalArgumentException("Failed requirement.");
                // Pages of other documents must not reuse any blob or capture id being purged,
                // since deleting it would break that document.
                for (JSONObject page : (List<JSONObject>) AssignmentSync.toJsonObjectList(other.optJSONArray("pages")))
                    if (blobIds.contains(page.optString("sourceBlobId"))
                            || blobIds.contains(page.optString("scanBlobId"))
                            || captureIds.contains(page.optString("captureId")))
                        throw new IllegalArgumentException("Failed requirement.");
            }
            // referencedCaptures collects capture ids from the pages of every state document,
            // including the one being purged.
            List<JSONObject> allPages = new ArrayList<>();
            for (JSONObject item : documents)
                allPages.addAll(AssignmentSync.toJsonObjectList(item.optJSONArray("pages")));
            List<String> pageCaptureIds = new ArrayList<>();
            for (JSONObject page : allPages)
                pageCaptureIds.add(page.optString("captureId"));
            Set<String> referencedCaptures = ListJoiner.toSet(pageCaptureIds);
            // Two rules per capture. First, a capture outside this document must not point at a
            // blob being deleted. Second, any capture of the same assignment must be "ready",
            // referenced by some page, and free of pending temp-file cleanup. For example, a
            // same-assignment capture still in "cancelled_pending_import" blocks the purge.
            for (Iterator<String> it = captures.keys(); it.hasNext();) {
                String captureKey = it.next();
                JSONObject capture = captures.getJSONObject(captureKey);
                if (!captureIds.contains(captureKey) && blobIds.contains(capture.optString("blobId")))
                    throw new IllegalArgumentException("Failed requirement.");
                JSONObject captureOrigin = capture.optJSONObject("origin");
                // A capture without an origin yields null here, which never equals the string from
                // getString, so it skips the second rule.
                String assignmentId = captureOrigin != null ? captureOrigin.optString("assignmentId") : null;
                if (Objects.equals(assignmentId, new JSONObject(origin.identity).getString("assignmentId"))
                        && (!Objects.equals(capture.optString("state"), "ready")
                        || !referencedCaptures.contains(captureKey)
                        || capture.optBoolean("temporaryCleanupPending")))
                    throw new IllegalArgumentException("Failed requirement.");
            }
            // With a prior entry, this is a retry. The fingerprint, origin and blob set must all
            // match what was recorded, and the blob and capture checks in the other branch are not
            // repeated.
            JSONObject prior = purges.optJSONObject(documentId);
            if (prior != null) {
                if (!Objects.equals(prior.getString("fingerprint"), fingerprint)
                        || !Objects.equals(ArgumentParser.parseDocumentOrigin(
                                ProfileInstallerCodec.jsonToMap(prior.getJSONObject("origin"))).identity,
                                origin.identity))
                    throw new IllegalArgumentException("Failed requirement.");
                List<String> priorBlobIds = new ArrayList<>();
                int count = prior.getJSONArray("blobIds").length();
                for (int index = 0; index < count; index++)
                    priorBlobIds.add(prior.getJSONArray("blobIds").getString(index));
                // LinkedHashSet.equals compares members only, so the order of ids in the stored
                // array does not matter.
                if (!ListJoiner.toSet(priorBlobIds).equals(blobIds))
                    throw new IllegalArgumentException("Failed requirement.");
            } else {
                // On a first purge, each blob must belong to this origin and be "ready". It must
                // also pass readBlob's byte-count and hash check, so a damaged blob stops the
                // purge before anything is recorded.
                for (String blobId : blobIds) {
                    JSONObject blob = blobs.getJSONObject(blobId);
                    requireAvailable(blob, origin);
                    if (!Objects.equals(blob.optString("state"), "ready"))
                        throw new IllegalArgumentException("Failed requirement.");
                    owner.readBlob(origin, blobId);
                }
                // Each page's recorded source hash must equal the source blob's stored hash, and
                // its capture must point at that same source blob.
                for (JSONObject page : pages) {
                    if (!Objects.equals(blobs.getJSONObject(page.getString("sourceBlobId")).getString("sha256"),
                            page.getString("sourceSha256")))
                        throw new IllegalArgumentException("Failed requirement.");
                    JSONObject capture = captures.getJSONObject(page.getString("captureId"));
                    requireAvailable(capture, origin);
                    if (!Objects.equals(capture.getString("blobId"), page.getString("sourceBlobId")))
                        throw new IllegalArgumentException("Failed requirement.");
                }
                // Receipt entries with variant "scan_pdf" are checked against scanPdfBlobId, and
                // any other variant against photoPdfBlobId; both hash and byte count must match.
                for (JSONObject file : (List<JSONObject>) AssignmentSync.toJsonObjectList(document.getJSONObject("receipt")
                        .getJSONArray("files"))) {
                    JSONObject blob = blobs.getJSONObject(document.getString(
                            Objects.equals(file.getString("variant"), "scan_pdf")
                                    ? "scanPdfBlobId" : "photoPdfBlobId"));
                    if (!Objects.equals(blob.getString("sha256"), file.getString("sha256"))
                            || blob.getLong("byteCount") != file.getLong("byteCount"))
                        throw new IllegalArgumentException("Failed requirement.");
                }
                // The entry is written with complete=false before anything is removed. If a crash
                // interrupts the work below, the next call with the same document takes the retry
                // branch and finishes.
                purges.put(documentId, new JSONObject()
                        .put("fingerprint", fingerprint)
                        .put("origin", new JSONObject(origin.identity))
                        .put("blobIds", new JSONArray(ListJoiner.toList(blobIds)))
                        .put("captureIds", new JSONArray(ListJoiner.toList(captureIds)))
                        .put("complete", false));
                owner.writeLedger(ledger);
            }
            // Per-blob stores are handled first. The ledger records are then dropped and the entry
            // marked complete in memory, and all of that is persisted by the single writeLedger
            // call at the end.
            for (String blobId : blobIds)
                owner.blobStore(origin, blobId).clearLeftovers();
            for (String blobId : blobIds)
                blobs.remove(blobId);
            for (String captureId : captureIds)
                captures.remove(captureId);
            purges.getJSONObject(documentId).put("complete", true);
            owner.writeLedger(ledger);
        }
    }

    /**
     * Parses the record's "origin" and compares its identity with the caller's. A mismatch is
     * reported as DOCUMENT_NOT_AVAILABLE, and a record without "origin" throws JSONException.
     */
    public static void requireAvailable(JSONObject record, Origin origin)
            throws IOException, NoSuchAlgorithmException, JSONException, RequestException {
        if (!Objects.equals(ArgumentParser.parseDocumentOrigin(
                ProfileInstallerCodec.jsonToMap(record.getJSONObject("origin"))).identity, origin.identity))
            throw new RequestException("DOCUMENT_NOT_AVAILABLE",
                    "The document is not available in this context.");
    }

    /** Delete only the owned temporary file from the pending-capture directory. */
    public final void cleanTemporaryFile(JSONObject ledger, JSONObject capture, CaptureRef ref)
            throws IOException, JSONException, RequestException {
        // Canonical paths resolve symlinks and "..", so the check demands that the file sit
        // directly inside the pending-capture directory rather than in a subdirectory.
        Context context = appContext;
        File directory = ProfileInstallerCodec.getPendingCaptureFile(
                context).getCanonicalFile();
        File file = ref.file;
        if (!Objects.equals(file.getCanonicalFile().getParentFile(), directory))
            throw new RequestException("PHOTO_PATH_INVALID",
                    "The camera temporary file is outside its private directory.");
        // If the delete fails, the capture is flagged temporaryCleanupPending, which purgeCapture
        // refuses. If the file is deleted or was already gone, the flag is cleared. The ledger is
        // written in every case.
        if (file.exists() && !file.delete())
            capture.put("temporaryCleanupPending", true);
        else capture.remove("temporaryCleanupPending");
        writeLedger(ledger);
    }

    /** Remove a cancelled capture whose camera file stayed empty. */
    public final void cleanCancelledCapture(JSONObject ledger, JSONObject capture, CaptureRef ref)
            throws IOException, NoSuchAlgorithmException, JSONException, RequestException {
        // Runs only for a capture in state "cancelled" with no blob. The capture id must be a
        // UUID, the stored filename must be "<captureId>.jpg", and the ref's file must have that
        // name and live directly in the pending directory.
        Origin origin = ref.origin;
        String captureId = ref.captureId;
        File file = ref.file;
        requireAvailable(capture, origin);
        if (Objects.equals(capture.optString("state"), "cancelled")
                && capture.optString("blobId").isEmpty()) {
            Context context = appContext;
            File directory = ProfileInstallerCodec.getPendingCaptureFile(
                    context).getCanonicalFile();
            if (!UUID_PATTERN.matches(captureId)
                    || !Objects.equals(capture.getString("filename"), captureId + ".jpg")
                    || !Objects.equals(file.getName(), capture.getString("filename"))
                    || !Objects.equals(file.getCanonicalFile().getParentFile(), directory))
                throw new RequestException("PHOTO_PATH_INVALID",
                        "The cancelled camera file is outside its owned capture path.");
            // A missing file counts as already cleaned. An empty file is deleted. A nonempty file
            // is left in place, and the capture moves to "cancelled_pending_import" so it can be
            // recovered later.
            if (file.exists()) {
                if (file.length() != 0) {
                    capture.put("state", "cancelled_pending_import");
                    writeLedger(ledger);
                    throw new RequestException("SOURCE_CHANGED",
                            "The cancelled camera original became nonempty; it was preserved for recovery.");
                } else if (!file.delete())
                    throw new RequestException("CAMERA_STORAGE_UNAVAILABLE",
                            "The empty cancelled camera file could not be removed.");
            }
            // The capture record is removed only once no photo data is left behind.
            ledger.getJSONObject("captures").remove(captureId);
            writeLedger(ledger);
            return;
        }
        // Any other state, or a cancelled capture that already has a blob, ends up here.
        throw new RequestException("PHOTO_CONTEXT_MISSING",
                "Only a confirmed empty cancellation can be cleaned up.");
    }

    /** Builds the receipt map for a capture and its stored blob. */
    public static Map buildMetadata(JSONObject ledger, JSONObject capture, Origin origin)
            throws IOException, NoSuchAlgorithmException, JSONException, RequestException {
        // Looks up the capture's blob, checks that it belongs to this origin, and returns the
        // fields in a fixed key order. The origin attributes are copied into a new map.
        JSONObject blob = ledger.getJSONObject("blobs").getJSONObject(capture.getString("blobId"));
        requireAvailable(blob, origin);
        return MapBuilders.linkedMapOf(
                new KeyValue("captureId", capture.getString("captureId")),
                new KeyValue("blobId", blob.getString("blobId")),
                new KeyValue("draftId", blob.getString("draftId")),
                new KeyValue("name", blob.getString("name")),
                new KeyValue("byteCount", blob.getLong("byteCount")),
                new KeyValue("sha256", blob.getString("sha256")),
                new KeyValue("width", capture.getInt("width")),
                new KeyValue("height", capture.getInt("height")),
                new KeyValue("state", capture.getString("state")),
                new KeyValue("origin", new LinkedHashMap(origin.attributes)));
    }

    /**
     * Finalises a camera capture. When close is true the capture is being cancelled and the result
     * is null. A capture with a blob is re-verified and its temporary file cleaned. A nonempty
     * temporary file is stored as a blob. A missing or empty file marks the capture
     * "camera_empty", or "cancelled" when closing. Any throwable leaves through rethrow unwrapped.
     */
    public final Map loadCaptureMetadata(CaptureRef ref, boolean close) {
        try {
            Map result;
            synchronized (LOCK) {
                JSONObject ledger = readLedger();
                JSONObject capture = ledger.getJSONObject("captures").optJSONObject(ref.captureId);
                if (capture == null)
                    throw new RequestException("PHOTO_CONTEXT_MISSING",
                            "The immutable camera draft context is unavailable.");
                requireAvailable(capture, ref.origin);
                String blobId = capture.optString("blobId");
                result = null;
                File file = ref.file;
                if (!blobId.isEmpty()) {
                    readBlob(ref.origin, blobId);
                    cleanTemporaryFile(ledger, capture, ref);
                    // Metadata is returned only when not closing and the capture is not already
                    // cancelled; otherwise result stays null.
                    if (!close && !Objects.equals(capture.optString("state"), "cancelled"))
                        result = buildMetadata(ledger, capture, ref.origin);
                } else if (file.exists() && file.length() != 0) {
                    // The 33_554_432-byte check matches createBlob's upper limit, so an oversized
                    // photo is refused before any state changes.
                    if (file.length() > 33_554_432L)
                        throw new RequestException("BLOB_TOO_LARGE",
                                "The original photo exceeds the local 32 MiB limit; it was preserved.");
                    // Record the cancellation before reading the photo.
                    if (close) {
                        // Persisted before the slower read, so a crash while importing a cancelled
                        // photo leaves it marked for recovery.
                        capture.put("state", "cancelled_pending_import");
                        writeLedger(ledger);
                    }
                    int width;
                    int height;
                    // A file that fails JPEG validation is fatal only when not closing. A
                    // cancelled photo is still imported, with size 0 x 0.
                    try {
                        KeyValue size = readImageSize(file);
                        width = ((Number) size.key).intValue();
                        height = ((Number) size.value).intValue();
                    } catch (RequestException invalid) {
                        if (!close) throw invalid;
                        width = 0;
                        height = 0;
                    }
                    // Reuses a ready blob already made for this capture and origin, for example by
                    // a run that stored the blob but stopped before updating the capture. This
                    // avoids storing the photo twice.
                    JSONObject existing = null;
                    for (Iterator<String> it = ledger.getJSONObject("blobs").keys(); it.hasNext();) {
                        JSONObject editorValue = ledger.getJSONObject("blobs").getJSONObject(it.next());
                        if (Objects.equals(editorValue.optString("draftId"), ref.captureId)
                                && Objects.equals(editorValue.optString("state"), "ready")
                                && Objects.equals(ArgumentParser.parseDocumentOrigin(ProfileInstallerCodec.jsonToMap(
                                        editorValue.getJSONObject("origin"))).identity, ref.origin.identity)) {
                            existing = editorValue;
                            break;
                        }
                    }
                    String stagedBlobId = existing != null ? existing.getString("blobId")
                            : new JSONObject(createBlob(ledger, ref.origin, ref.captureId,
                                    "original.jpg", file.length(), file, null)).getString("blobId");
                    // For example, a valid 4000 x 3000 photo with close=false leaves the capture
                    // "ready", with the new blobId, width 4000 and height 3000.
                    capture.put("blobId", stagedBlobId)
                            .put("width", width).put("height", height)
                            .put("state", close ? "cancelled" : "ready");
                    writeLedger(ledger);
                    // Verify the stored blob before the temporary file is removed.
                    readBlob(ref.origin, stagedBlobId);
                    cleanTemporaryFile(ledger, capture, ref);
                    if (!close)
                        result = buildMetadata(ledger, capture, ref.origin);
                } else {
                    // The state is persisted before the throw, so a later call sees "camera_empty"
                    // or "cancelled" rather than the earlier state.
                    capture.put("state", close ? "cancelled" : "camera_empty");
                    writeLedger(ledger);
                    if (!close) {
                        throw new RequestException("PHOTO_EMPTY",
                                "The camera did not save a full-size original.");
                    }
                    // By this point the state is "cancelled" and the blobId is empty, which are
                    // exactly the conditions cleanCancelledCapture requires.
                    cleanCancelledCapture(ledger, capture, ref);
                }
            }
            return result;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * When the store has nothing, returns a fresh empty schema-1 ledger without writing it.
     * Otherwise the stored ledger must have schema 1 plus "blobs" and "captures" objects, or
     * DOCUMENT_STORAGE_SCHEMA is thrown.
     */
    public final JSONObject readLedger() throws JSONException, RequestException {
        byte[] raw = store.readDecrypted();
        if (raw == null) return new JSONObject().put("schema", 1).put("blobs", new JSONObject())
                .put("captures", new JSONObject());
        JSONObject parsed = new JSONObject(new String(raw, StandardCharsets.UTF_8));
        if (parsed.optInt("schema") != 1
                || parsed.optJSONObject("blobs") == null
                || parsed.optJSONObject("captures") == null)
            throw new RequestException("DOCUMENT_STORAGE_SCHEMA",
                    "The saved document schema is unsupported.");
        return parsed;
    }

    /**
     * The UUID check runs before blobId is put into the store path. Putting origin.id in both the
     * path and the name keeps each origin's blobs in separate stores.
     */
    public final AppStateStore blobStore(Origin origin, String blobId) throws RequestException {
        if (!UUID_PATTERN.matches(blobId))
            throw new RequestException("DOCUMENT_NOT_AVAILABLE",
                    "The document is not available in this context.");
        return new AppStateStore(
                Objects.requireNonNull(appContext),
                "driver_document_blobs/" + origin.id + "/" + blobId + ".enc",
                "tallevan.driver.document.blobs.v1",
                "document-blob-v1/" + origin.id + "/" + blobId,
                33_554_432);
    }

    /**
     * Returns a blob's bytes only if its record exists, belongs to the origin, is "ready", and is
     * found in storage with the recorded length and SHA-256. For example, a record with byteCount
     * 1024 whose stored bytes decrypt to 1000 fails with DOCUMENT_INTEGRITY_FAILED.
     */
    public final byte[] readBlob(Origin origin, String blobId)
            throws IOException, NoSuchAlgorithmException, JSONException, RequestException {
        byte[] bytes;
        synchronized (LOCK) {
            JSONObject ledger = readLedger();
            JSONObject record = ledger.getJSONObject("blobs").optJSONObject(blobId);
            if (record == null)
                throw new RequestException("DOCUMENT_NOT_AVAILABLE",
                        "The document is not available in this context.");
            requireAvailable(record, origin);
            if (!Objects.equals(record.optString("state"), "ready")) {
                throw new RequestException("DOCUMENT_PENDING",
                        "The document import has not completed.");
            }
            bytes = blobStore(origin, blobId).readDecrypted();
            if (bytes == null) {
                throw new RequestException("DOCUMENT_NOT_AVAILABLE",
                        "The protected document file is unavailable; its manifest was preserved.");
            }
            if (bytes.length != record.getLong("byteCount")
                    || !ProfileInstallerCodec.sha256Hex(bytes)
                    .equals(record.getString("sha256"))) {
                throw new RequestException("DOCUMENT_INTEGRITY_FAILED",
                        "The protected document integrity check failed; its file was preserved.");
            }
        }
        return bytes;
    }

    /**
     * Serialises the whole ledger, so all changes made to the object since readLedger are saved
     * together.
     */
    public final void writeLedger(JSONObject ledger) throws IOException, RequestException {
        store.writeBytes(ledger.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** File bytes stay ciphertext; hash and byte count are independent of encryption envelope. */
    public final LinkedHashMap createBlob(JSONObject ledger, Origin origin, String draftId, String filename,
                                   long expectedBytes, File plaintextFile, byte[] plaintextBytes)
            throws IOException, NoSuchAlgorithmException, JSONException, RequestException {
        // Sizes from 1 to 33_554_432 bytes are accepted; 0 and negative values are rejected too.
        if (expectedBytes <= 0 || expectedBytes > 33_554_432L)
            throw new RequestException("BLOB_TOO_LARGE",
                    "Document files must be nonempty and no larger than 32 MiB.");
        JSONObject blobs = ledger.getJSONObject("blobs");
        // Caps the ledger at 3000 blob records, whatever their state.
        if (blobs.length() >= 3_000)
            throw new RequestException("DOCUMENT_QUEUE_FULL",
                    "The protected document queue is full; existing documents were preserved.");
        // Sums byteCount across every record, including ones still "writing". For example, 500 MiB
        // already reserved plus a 20 MiB request exceeds 536_870_912 bytes (512 MiB) and is
        // refused. The request is also refused if free space would drop under 20 MiB plus the new
        // size.
        long reserved = 0;
        for (Iterator<String> it = blobs.keys(); it.hasNext();)
            reserved = blobs.getJSONObject(it.next()).optLong("byteCount", 0) + reserved;
        if (reserved + expectedBytes > 536_870_912L
                || appContext.getNoBackupFilesDir().getUsableSpace() < 20_971_520L + expectedBytes)
            throw new RequestException("DOCUMENT_QUEUE_FULL",
                    "Private document storage is full; existing documents were preserved.");
        String blobId = UUID.randomUUID().toString();
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The timestamp is UTC in ISO-8601 form, and Locale.US keeps the digits ASCII.
        JSONObject record = new JSONObject().put("blobId", blobId)
                .put("origin", new JSONObject(origin.identity))
                .put("draftId", draftId).put("name", filename).put("state", "writing")
                .put("byteCount", expectedBytes)
                .put("createdAt", format.format(new Date(System.currentTimeMillis())));
        // The record is saved as "writing" before any bytes are stored, so an interrupted write
        // leaves a record that readBlob rejects with DOCUMENT_PENDING.
        blobs.put(blobId, record);
        writeLedger(ledger);
        KeyValue result;
        AppStateStore destination = blobStore(origin, blobId);
        if (plaintextFile != null) {
            try (FileInputStream input = new FileInputStream(plaintextFile)) {
                // The streaming write returns the plaintext count and hash as key and value. These
                // replace expectedBytes below, so the record reflects what was actually written.
                result = destination.encryptAndWrite(input, plaintextFile.length());
            }
        } else if (plaintextBytes != null) {
            // For in-memory bytes, the count and hash are taken from the plaintext here.
            destination.writeBytes(plaintextBytes);
            result = new KeyValue((long) plaintextBytes.length,
                    ProfileInstallerCodec.sha256Hex(plaintextBytes));
        } else {
            throw new RequestException("EMPTY_DOCUMENT", "Document bytes are unavailable.");
        }
        // Marked "ready" only after the store write returns, and persisted before the record is
        // returned as a map.
        record.put("byteCount", ((Number) result.key).longValue()).put("sha256", result.value)
                .put("state", "ready");
        writeLedger(ledger);
        return ProfileInstallerCodec.jsonToMap(record);
    }

    /** Walks the JPEG markers up to the end-of-image marker, then reads the image bounds. */
    public static KeyValue readImageSize(File file) throws RequestException {
        // Checks that the file is a complete JPEG by walking its markers from start-of-image to
        // end-of-image, then reads its dimensions with a bounds-only decode.
        try (DataInputStream stream = new DataInputStream(
                new BufferedInputStream(new FileInputStream(file), 65536))) {
            if (stream.readUnsignedShort() != 0xffd8)
                throw new RequestException("PHOTO_INVALID",
                        "The camera original is not a complete JPEG; it was preserved.");
            boolean inScan = false;
            for (;;) {
                int value;
                if (inScan) {
                    // Inside scan data the walk searches for the next 0xFF; outside it, the next
                    // byte must already be 0xFF.
                    do value = stream.readUnsignedByte(); while (value != 0xff);
                } else if (stream.readUnsignedByte() != 0xff)
                    throw new RequestException("PHOTO_INVALID",
                            "The camera original is not a complete JPEG; it was preserved.");
                // Runs of 0xFF fill bytes are skipped, so value ends as the marker code.
                do value = stream.readUnsignedByte(); while (value == 0xff);
                // Inside entropy data, 0xff00 is a stuffed data byte and restart
                // markers are plain structure; they do not terminate the scan.
                if (inScan && (value == 0 || 0xd0 <= value && value < 0xd8)) continue;
                // 0xD9 (end of image) is the only normal exit. Running out of data first raises
                // EOFException, which the catch below turns into PHOTO_INVALID, so truncated files
                // are rejected.
                if (value == 0xd9) break;
                // Outside scan data, a zero marker or a second start-of-image is invalid.
                if (value == 0 || value == 0xd8)
                    throw new RequestException("PHOTO_INVALID",
                            "The camera original is not a complete JPEG; it was preserved.");
                // 0x01 and the restart markers carry no length field.
                if (value == 1 || 0xd0 <= value && value < 0xd8) continue;
                // The length counts its own two bytes. For example, a segment length of 16 leaves
                // 14 payload bytes to skip.
                int segmentLength = stream.readUnsignedShort();
                if (segmentLength < 2)
                    throw new RequestException("PHOTO_INVALID",
                            "The camera original is not a complete JPEG; it was preserved.");
                int paramsLength = segmentLength - 2;
                while (paramsLength > 0) {
                    // skipBytes may skip fewer bytes than asked, so it loops; a zero return means
                    // end of file.
                    int skipped = stream.skipBytes(paramsLength);
                    if (skipped <= 0)
                        throw new RequestException("PHOTO_INVALID",
                                "The camera original is not a complete JPEG; it was preserved.");
                    paramsLength -= skipped;
                }
                // Start-of-scan (0xDA) switches to scan-data mode after its header; any other
                // segment leaves it.
                inScan = value == 0xda;
            }
        } catch (Exception invalid) {
            // Every failure, including the RequestExceptions raised above and I/O errors, is
            // reported with the same PHOTO_INVALID message.
            throw new RequestException("PHOTO_INVALID",
                    "The camera original is not a complete JPEG; it was preserved.");
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), bounds);
        // Zero or negative bounds mean the decoder could not read the image, even though its
        // marker structure passed.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0)
            throw new RequestException("PHOTO_INVALID",
                    "The full-size original could not be read; it was preserved.");
        return new KeyValue(bounds.outWidth, bounds.outHeight);
    }

    /** Rethrows any throwable without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so a checked throwable escapes without being
        // declared. The RuntimeException return type lets callers write "throw rethrow(...)".
        throw (T) thrown;
    }
}
