/*
 * Drives the device's cleanupConfirmedHistory call against a production state the test writes
 * itself, then checks which documents survive and which stored blobs can still be read. Each
 * document is built from real device calls (a takePhoto capture, a stored scan JPEG and a stored
 * scan PDF), so the blob ids and digests in its JSON match what the device holds. writeState pairs
 * the documents with one durable assignment finish whose documentBatchId is CONFIRMED. cleanup
 * writes that state, runs the call and returns the kept list from its reply. Every test gets a
 * fresh signed-in device from DriverHttpTest.signIn, and quit closes it afterwards.
 */
package pl.tallevan.driver;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import device.Device;
import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 13: cleanupConfirmedHistory asks history/receipts and purges the documents the server confirms. */
@RunWith(RobolectricTestRunner.class)
public class HistoryCleanupTest {
    /**
     * Shared assignment id, named by every origin, by every document receipt and by the assignment
     * finish that writeState records.
     */
    static final String ASSIGNMENT = "6f1c2a3b-4d5e-4f60-8a7b-9c0d1e2f3a4b";
    /**
     * Only this id is written as documentBatchId in the finish, so it is the one document the
     * cleanup may remove.
     */
    static final String CONFIRMED = "d1000000-0000-4000-8000-000000000001";
    static final String UNCONFIRMED = "d2000000-0000-4000-8000-000000000002";
    /**
     * Workspace context embedded as JSON in the receipt and finish origins; its values repeat
     * those of origin() without the assignment id.
     */
    static final String WORKSPACE = "{'companyId':'company-7','membershipId':'member-42','installationId':'install-1','workspaceEpoch':3,'deviceEpoch':1}";
    /** The scan PDF of the seed's accepted document. */
    static final byte[] SCAN_PDF = "%PDF-1.4\n% scan one\n".getBytes();
    Device device;

    @Before
    public void signIn() throws Exception {
        this.device = DriverHttpTest.signIn();
    }

    @After
    public void quit() {
        this.device.quit();
    }

    @Test
    public void removesExactlyTheConfirmedDocumentsAndTheirBlobs() throws Exception {
        JSONObject confirmed = document(CONFIRMED);
        JSONObject unconfirmed = document(UNCONFIRMED);
        // Both documents go into one state, and the reply must keep only the unconfirmed one.
        JSONArray documents = cleanup(confirmed, unconfirmed);
        assertEquals(1, documents.length());
        assertEquals(UNCONFIRMED, documents.getJSONObject(0).getString("id"));
        // The persisted production state must hold exactly the list the call returned, compared as
        // serialized JSON, so the reply and storage cannot drift apart.
        Object stored = this.device.await(this.device.call("readAppState", Device.map("stateNamespace", "production"))).value;
        assertEquals(documents.toString(), new JSONObject((String) stored).getJSONArray("documents").toString());
        // readBlob returns the reply status. "error" shows that the confirmed document's scan PDF
        // and its page's camera source were deleted, while the unconfirmed document's PDF still
        // reads "ok".
        assertEquals("error", readBlob(confirmed.getString("scanPdfBlobId")));
        assertEquals("error", readBlob(confirmed.getJSONArray("pages").getJSONObject(0).getString("sourceBlobId")));
        assertEquals("ok", readBlob(unconfirmed.getString("scanPdfBlobId")));
    }

    @Test
    public void aReceiptThatDoesNotMatchKeepsItsDocument() throws Exception {
        JSONObject valid = document(CONFIRMED);
        // Each row is {nested object, or null for the top level; key; new value}, and each change
        // on its own must make the cleanup keep the document.
        String[][] mismatches = {
            {"receipt", "receivedAt", "2025-06-02T09:21:00Z"}, // not the server's receivedAt
            {"receipt", "stopId", "stop-2"},                   // not the origin's stop
            {null, "scanPdfSha256", "0".repeat(64)},           // not the file the server accepted
            {null, "policyVersion", "7"},                      // not the receipt's policy
            {"receipt", "kind", "assignmentFinish"},           // not a document receipt
        };
        for (String[] mismatch : mismatches) {
            // Copied through toString, so each mutation starts from the untouched valid document.
            JSONObject changed = new JSONObject(valid.toString());
            (mismatch[0] == null ? changed : changed.getJSONObject(mismatch[0])).put(mismatch[1], mismatch[2]);
            // The key is the assertion message, so a failure names the field that was not
            // honoured.
            assertEquals(mismatch[1], 1, cleanup(changed).length());
        }
        // The server's side: its assignment not completed, then its document not accepted.
        for (JSONObject record : new JSONObject[]{this.device.server.assignments.get(1), this.device.server.documents.get(0)}) {
            // The two server records name their state differently, so the key is chosen by which
            // field the record has. The old value is put back so the next pass and the final check
            // see the seed unchanged.
            String key = record.has("state") ? "state" : "status";
            String before = record.getString(key);
            record.put(key, "arrived");
            assertEquals(key, 1, cleanup(valid).length());
            record.put(key, before);
        }
        // With every field and server record back as built, the same document is now removed. This
        // shows that each kept result in the loops came from that single change.
        assertEquals(0, cleanup(valid).length());
    }

    /** Writes the production state with the documents, runs the cleanup and returns the documents it kept. */
    JSONArray cleanup(JSONObject... documents) throws Exception {
        writeState(documents);
        // Called with null arguments; the reply value is the resulting state as a JSON string.
        Device.Reply reply = this.device.await(this.device.call("cleanupConfirmedHistory", null));
        return new JSONObject((String) reply.value).getJSONArray("documents");
    }

    static Map<String, Object> origin() {
        return Device.map("assignmentId", ASSIGNMENT, "companyId", "company-7", "membershipId", "member-42", "installationId", "install-1",
                "workspaceEpoch", 3, "deviceEpoch", 1);
    }

    /** A received document of the completed assignment: a camera capture, its scan and the scan PDF in the ledger. */
    JSONObject document(String id) throws Exception {
        // The photo reply stays pending until the camera answers. CAMERA is granted only when no
        // camera request exists yet, that is, when the call stopped at the permission dialog.
        Device.Reply photo = this.device.call("takePhoto", Device.map("origin", origin()));
        if (this.device.cameraRequest == null) {
            this.device.answerPermissions(true, "android.permission.CAMERA");
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // An 8x8 bitmap compressed at quality 90 gives real JPEG bytes for both the camera answer
        // and the stored scan.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        this.device.camera(jpeg.toByteArray());
        Map<?, ?> capture = (Map<?, ?>) this.device.await(photo).value;
        Map<?, ?> scan = store("scan.jpg", jpeg.toByteArray());
        Map<?, ?> pdf = store("scan.pdf", SCAN_PDF);
        // Positional placeholders let the id fill both the document id and the receipt id, and let
        // the PDF digest appear in both the receipt's file entry and scanPdfSha256, so the valid
        // document is self-consistent. The top-level origin adds orderId and stopId, the receipt's
        // origin is the workspace JSON, and the page origin is origin() alone.
        return new JSONObject(String.format("{'id':'%1$s','status':'received','orderId':'order-99','retainOriginal':false,'policyVersion':1,"
                + "'origin':%2$s,'receipt':{'id':'%1$s','kind':'documentBatch','durable':true,'orderId':'order-99','assignmentId':'%3$s',"
                + "'stopId':'stop-1','origin':%4$s,'policyVersion':1,'retainOriginal':false,'receivedAt':'2025-06-02T09:20:00Z',"
                + "'files':[{'variant':'scan_pdf','sha256':'%5$s','byteCount':%6$s}]},'scanPdfBlobId':'%7$s','scanPdfSha256':'%5$s',"
                + "'pages':[{'origin':%8$s,'captureId':'%9$s','sourceBlobId':'%10$s','sourceSha256':'%11$s','scanBlobId':'%12$s'}]}",
                id, new JSONObject(origin()).put("orderId", "order-99").put("stopId", "stop-1"), ASSIGNMENT, WORKSPACE, pdf.get("sha256"),
                pdf.get("byteCount"), pdf.get("blobId"), new JSONObject(origin()), capture.get("captureId"), capture.get("blobId"),
                capture.get("sha256"), scan.get("blobId")));
    }

    Map<?, ?> store(String name, byte[] bytes) {
        // Blobs are stored under draft-1 with the shared origin; the reply map supplies the
        // blobId, sha256 and byteCount used in the document JSON.
        return (Map<?, ?>) this.device.await(this.device.call("storeDocumentBlob", Device.map("origin", origin(), "draftId", "draft-1",
                "name", name, "bytes", bytes))).value;
    }

    String readBlob(String blobId) {
        // Returns only the reply status, which the tests compare with "ok" and "error".
        return this.device.await(this.device.call("readDocumentBlob", Device.map("origin", origin(), "blobId", blobId))).status;
    }

    /** The production state: the documents and the durable finish of their assignment, as the server acknowledged it. */
    void writeState(JSONObject... documents) throws Exception {
        // The finish's receipt repeats the finish id and documentBatchId, with kind
        // assignmentFinish and durable true. The documents are attached after parsing, so the
        // varargs go in as a JSON array.
        JSONObject state = new JSONObject(String.format("{'assignmentFinishes':[{'id':'%1$s','assignmentId':'%2$s','orderId':'order-99',"
                + "'origin':%3$s,'completionMode':'with_cmr','expectedVersion':2,'documentBatchId':'%4$s','receipt':{'id':'%1$s',"
                + "'assignmentId':'%2$s','orderId':'order-99','version':2,'receivedAt':'2025-06-02T09:30:00Z','completedAt':'2025-06-02T09:15:00Z',"
                + "'durable':true,'kind':'assignmentFinish','documentBatchId':'%4$s','origin':%3$s}}]}",
                "c3d4e5f6-0718-4293-a4b5-c6d7e8f90a1b", ASSIGNMENT, WORKSPACE, CONFIRMED)).put("documents", new JSONArray(List.of(documents)));
        // The write must succeed; otherwise the cleanup would run against whatever state was there
        // before.
        assertEquals("ok", this.device.await(this.device.call("writeAppState", Device.map("stateNamespace", "production",
                "json", state.toString()))).status);
    }
}
