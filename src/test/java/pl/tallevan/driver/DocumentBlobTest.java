/*
 * Exercises document blob storage both through the device calls and through DocumentLedger
 * directly. Blobs are stored under an origin built by PhotoTest.origin for one assignment, and
 * they can be read back only under that same origin. createBlob is checked against a per-blob size
 * bound, a total byte quota and a record count, using a ledger state that the test edits in
 * memory. purgeCapture is checked against documents whose pages, hashes, blob ids or receipts
 * differ from what was stored, and then run twice on a matching document.
 */
package pl.tallevan.driver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static device.Device.map;
import static pl.tallevan.driver.PhotoTest.origin;

import device.Device;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import unnamed.ArgumentParser;
import unnamed.DocumentLedger;
import unnamed.Origin;
import unnamed.RequestException;

/** Job 9: storeDocumentBlob / readDocumentBlob, and the ledger rules the documents rest on. */
@RunWith(RobolectricTestRunner.class)
public class DocumentBlobTest {
    static Device.Reply put(Device device, Object name, Object bytes) {
        // Always stores under assignment asg-1 and draft d-1; name and bytes are typed Object so
        // that wrong types can be sent.
        return device.call("storeDocumentBlob", map("origin", origin("asg-1"), "draftId", "d-1", "name", name, "bytes", bytes));
    }

    static Device.Reply read(Device device, String assignmentId, Object blobId) {
        // Reads under the origin of the given assignment, so passing an assignment other than
        // asg-1 exercises the origin check.
        return device.call("readDocumentBlob", map("origin", origin(assignmentId), "blobId", blobId));
    }

    static Map<?, ?> store(Device device, byte[] bytes) {
        // Stores valid bytes under a PDF name and returns the record map whose blobId, byteCount,
        // state and sha256 the tests read.
        Device.Reply reply = put(device, "scan.pdf", bytes);
        assertEquals("ok", reply.status);
        return (Map<?, ?>) reply.value;
    }

    @Test
    public void storesAndReadsBlobsPerOrigin() {
        Device device = Device.launch();
        Map<?, ?> record = store(device, new byte[]{1, 2, 3});
        assertEquals(3L, record.get("byteCount"));
        assertEquals("ready", record.get("state"));
        Object blobId = record.get("blobId");
        assertArrayEquals(new byte[]{1, 2, 3}, (byte[]) read(device, "asg-1", blobId).value);
        // A blob of another assignment and an id with a path part both answer
        // DOCUMENT_NOT_AVAILABLE, the same code as a missing blob.
        assertEquals("DOCUMENT_NOT_AVAILABLE", read(device, "asg-2", blobId).code);
        assertEquals("DOCUMENT_NOT_AVAILABLE", read(device, "asg-1", "../x").code);
        // Each row is refused as INVALID_ARGUMENT: a slash in the name, bytes given as a string,
        // an empty name, and the name made of two dots.
        for (Object[] bad : new Object[][]{{"a/b", new byte[]{1}}, {"a.pdf", "text"}, {"", new byte[]{1}}, {"..", new byte[]{1}}}) {
            assertEquals("INVALID_ARGUMENT", put(device, bad[0], bad[1]).code);
        }
        // Zero bytes is outside the allowed size range and is reported as BLOB_TOO_LARGE, not as
        // INVALID_ARGUMENT.
        assertEquals("BLOB_TOO_LARGE", put(device, "a", new byte[0]).code);
    }

    @Test
    public void createBlobKeepsTheSizeAndQuotaBounds() throws Exception {
        DocumentLedger ledger = new DocumentLedger(Device.launch().activity);
        Origin origin = ArgumentParser.parseDocumentOrigin(origin("asg-1"));
        JSONObject state = ledger.readLedger();
        // 33,554,433 is one byte past 32 MiB (33,554,432), and that size alone is enough for
        // createBlob to refuse.
        assertEquals("BLOB_TOO_LARGE", create(ledger, state, origin, 33_554_433L));
        // 512 MiB over all records: the sum may reach it but not pass it.
        state.getJSONObject("blobs").put("a", new JSONObject().put("byteCount", 536_870_912L - 4));
        // With 4 bytes of quota left, a 5-byte blob passes the total and is refused, while a
        // 4-byte blob reaches it exactly and is accepted.
        assertEquals("DOCUMENT_QUEUE_FULL", create(ledger, state, origin, 5));
        assertEquals("ok", create(ledger, state, origin, 4));
        // 3,000 small records: the count alone refuses.
        state.getJSONObject("blobs").remove("a");
        // Fills the blobs object up to 3,000 records, counting any already present, so the next
        // create would be the 3,001st record.
        for (int i = state.getJSONObject("blobs").length(); i < 3000; i++) {
            state.getJSONObject("blobs").put("b" + i, new JSONObject());
        }
        assertEquals("DOCUMENT_QUEUE_FULL", create(ledger, state, origin, 1));
    }

    /** createBlob of size bytes: "ok" or the error code. */
    static String create(DocumentLedger ledger, JSONObject state, Origin origin, long size) throws Exception {
        try {
            // Math.min caps the buffer at eight bytes, so the 33,554,433-byte case allocates no
            // large array; size is passed separately as the declared byte count.
            ledger.createBlob(state, origin, "d-1", "a.bin", size, null, new byte[(int) Math.min(size, 8)]);
            return "ok";
        } catch (RequestException error) {
            return error.code;
        }
    }

    @Test
    public void purgeRefusesForeignOrChangedDocumentsThenPurgesIdempotently() throws Exception {
        Device device = Device.launch();
        // Takes a photo and completes it with an 8x8 JPEG, then stores a one-byte scan and a
        // two-byte PDF; the document built below links these three blobs.
        Device.Reply photo = PhotoTest.takePhoto(device, origin("asg-1"));
        device.camera(PhotoTest.jpeg(8, 8));
        Map<?, ?> capture = (Map<?, ?>) photo.value;
        Map<?, ?> scan = store(device, new byte[]{4});
        Map<?, ?> pdf = store(device, new byte[]{5, 6});
        JSONObject originJson = new JSONObject(origin("asg-1"));
        JSONObject page = new JSONObject().put("origin", originJson).put("captureId", capture.get("captureId"))
                .put("sourceBlobId", capture.get("blobId")).put("scanBlobId", scan.get("blobId")).put("sourceSha256", capture.get("sha256"));
        JSONObject document = new JSONObject().put("id", "doc-1").put("origin", originJson).put("pages", new JSONArray().put(page))
                .put("scanPdfBlobId", pdf.get("blobId")).put("receipt", new JSONObject().put("files", new JSONArray()
                        .put(new JSONObject().put("variant", "scan_pdf").put("sha256", pdf.get("sha256")).put("byteCount", 2))));
        // This state lists only the one document, so none of its blobs is shared with another
        // document.
        JSONObject state = new JSONObject().put("documents", new JSONArray().put(document));
        DocumentLedger ledger = new DocumentLedger(device.activity);
        // Refused: a page of another assignment, a wrong source hash, a blob id that is no UUID,
        // a receipt that does not match its PDF, a blob shared with another document.
        for (String[] change : new String[][]{{"origin", "asg-2"}, {"sourceSha256", "00"}, {"scanBlobId", "../x"}, {"byteCount", "3"}}) {
            JSONObject changed = new JSONObject(document.toString());
            JSONObject target = change[0].equals("byteCount") ? changed.getJSONObject("receipt").getJSONArray("files").getJSONObject(0)
                    : changed.getJSONArray("pages").getJSONObject(0);
            target.put(change[0], change[0].equals("origin") ? new JSONObject(origin(change[1])) : change[1]);
            refused(ledger, changed, new JSONObject().put("documents", new JSONArray().put(changed)));
        }
        // A second document naming the same PDF blob makes that blob shared, which refuses purging
        // the first document.
        JSONObject other = new JSONObject().put("id", "doc-2").put("scanPdfBlobId", pdf.get("blobId"));
        refused(ledger, document, new JSONObject().put("documents", new JSONArray().put(document).put(other)));

        // The unchanged document and state pass every check; the second call then finds its blobs
        // already gone and still returns normally.
        DocumentLedger.purgeCapture(ledger, document, state);
        DocumentLedger.purgeCapture(ledger, document, state); // a retry succeeds
        // After the purge the PDF can no longer be read and no photo draft is left for asg-1.
        assertEquals("DOCUMENT_NOT_AVAILABLE", read(device, "asg-1", pdf.get("blobId")).code);
        assertEquals(0, PhotoTest.drafts(device, "listPhotoDrafts", "asg-1").size());
        // The purge record refuses another document under the same id.
        refused(ledger, new JSONObject(document.toString()).put("retainOriginal", false), state);
    }

    static void refused(DocumentLedger ledger, JSONObject document, JSONObject state) throws Exception {
        // Only IllegalArgumentException counts as a refusal; any other exception propagates and
        // fails the test.
        try {
            DocumentLedger.purgeCapture(ledger, document, state);
            fail("purged " + document);
        } catch (IllegalArgumentException expected) {
        }
    }
}
