package pl.tallevan.driver;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import device.Device;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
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
    static final String ASSIGNMENT = "6f1c2a3b-4d5e-4f60-8a7b-9c0d1e2f3a4b";
    static final String CONFIRMED = "d1000000-0000-4000-8000-000000000001";
    static final String UNCONFIRMED = "d2000000-0000-4000-8000-000000000002";
    /** The scan PDF the seed's accepted document names (sha256 19efc9..., 20 bytes). */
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
        writeState(confirmed, unconfirmed);
        Device.Reply reply = this.device.await(this.device.call("cleanupConfirmedHistory", null));
        JSONArray documents = new JSONObject((String) reply.value).getJSONArray("documents");
        assertEquals(1, documents.length());
        assertEquals(UNCONFIRMED, documents.getJSONObject(0).getString("id"));
        assertEquals(documents.toString(), new JSONObject((String) readState().value).getJSONArray("documents").toString());
        assertEquals("error", readBlob(confirmed.getString("scanPdfBlobId")).status);
        assertEquals("error", readBlob(confirmed.getJSONArray("pages").getJSONObject(0).getString("sourceBlobId")).status);
        assertEquals("ok", readBlob(unconfirmed.getString("scanPdfBlobId")).status);
    }

    @Test
    public void aReceiptThatDoesNotMatchKeepsItsDocument() throws Exception {
        JSONObject valid = document(CONFIRMED);
        String[][] mismatches = {
            {"receipt", "receivedAt", "2025-06-02T09:21:00Z"}, // not the server's receivedAt
            {"receipt", "stopId", "stop-2"},                   // not the origin's stop
            {null, "scanPdfSha256", "0".repeat(64)},           // not the file the server accepted
            {null, "policyVersion", "7"},                      // not the receipt's policy
            {"receipt", "kind", "assignmentFinish"},           // not a document receipt
        };
        for (String[] mismatch : mismatches) {
            JSONObject changed = new JSONObject(valid.toString());
            (mismatch[0] == null ? changed : changed.getJSONObject(mismatch[0])).put(mismatch[1], mismatch[2]);
            writeState(changed);
            Device.Reply reply = this.device.await(this.device.call("cleanupConfirmedHistory", null));
            assertEquals(mismatch[1], 1, new JSONObject((String) reply.value).getJSONArray("documents").length());
        }
        // The server's side: an assignment not completed, then a document not accepted.
        JSONObject assignment = this.device.server.assignments.get(1);
        for (String[] server : new String[][]{{"state", "arrived"}, {"status", "rejected"}}) {
            JSONObject record = server[0].equals("state") ? assignment : this.device.server.documents.get(0);
            String before = record.getString(server[0]);
            record.put(server[0], server[1]);
            writeState(valid);
            Device.Reply reply = this.device.await(this.device.call("cleanupConfirmedHistory", null));
            assertEquals(server[0], 1, new JSONObject((String) reply.value).getJSONArray("documents").length());
            record.put(server[0], before);
        }
        writeState(valid);
        Device.Reply reply = this.device.await(this.device.call("cleanupConfirmedHistory", null));
        assertEquals(0, new JSONObject((String) reply.value).getJSONArray("documents").length());
    }

    /** A received document of the completed assignment: a camera capture, its scan and the scan PDF in the ledger. */
    JSONObject document(String id) throws Exception {
        Map<String, Object> origin = DriverHttpTest.map("assignmentId", ASSIGNMENT, "companyId", "company-7", "membershipId", "member-42",
                "installationId", "install-1", "workspaceEpoch", 3, "deviceEpoch", 1);
        Device.Reply photo = this.device.call("takePhoto", DriverHttpTest.map("origin", origin));
        if (this.device.cameraRequest == null) {
            this.device.answerPermissions(true, "android.permission.CAMERA");
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        this.device.camera(jpeg.toByteArray());
        Map<?, ?> capture = (Map<?, ?>) this.device.await(photo).value;
        Map<?, ?> scan = store(origin, "scan.jpg", jpeg.toByteArray());
        Map<?, ?> scanPdf = store(origin, "scan.pdf", SCAN_PDF);
        JSONObject documentOrigin = new JSONObject(origin).put("orderId", "order-99").put("stopId", "stop-1");
        JSONObject page = new JSONObject().put("origin", new JSONObject(origin)).put("captureId", capture.get("captureId"))
                .put("sourceBlobId", capture.get("blobId")).put("sourceSha256", capture.get("sha256")).put("scanBlobId", scan.get("blobId"));
        JSONObject receipt = new JSONObject().put("id", id).put("kind", "documentBatch").put("durable", true).put("orderId", "order-99")
                .put("assignmentId", ASSIGNMENT).put("stopId", "stop-1").put("origin", workspaceOrigin()).put("policyVersion", 1)
                .put("retainOriginal", false).put("receivedAt", "2025-06-02T09:20:00Z").put("files", new JSONArray().put(new JSONObject()
                        .put("variant", "scan_pdf").put("sha256", scanPdf.get("sha256")).put("byteCount", scanPdf.get("byteCount"))));
        return new JSONObject().put("id", id).put("status", "received").put("orderId", "order-99").put("origin", documentOrigin)
                .put("receipt", receipt).put("pages", new JSONArray().put(page)).put("scanPdfBlobId", scanPdf.get("blobId"))
                .put("scanPdfSha256", scanPdf.get("sha256")).put("retainOriginal", false).put("policyVersion", 1);
    }

    Map<?, ?> store(Map<String, Object> origin, String name, byte[] bytes) {
        return (Map<?, ?>) this.device.await(this.device.call("storeDocumentBlob", DriverHttpTest.map("origin", origin, "draftId", "draft-1",
                "name", name, "bytes", bytes))).value;
    }

    Device.Reply readBlob(String blobId) {
        return this.device.await(this.device.call("readDocumentBlob", DriverHttpTest.map("origin", DriverHttpTest.map("assignmentId", ASSIGNMENT,
                "companyId", "company-7", "membershipId", "member-42", "installationId", "install-1", "workspaceEpoch", 3, "deviceEpoch", 1),
                "blobId", blobId)));
    }

    static JSONObject workspaceOrigin() throws Exception {
        return new JSONObject().put("companyId", "company-7").put("membershipId", "member-42").put("installationId", "install-1")
                .put("workspaceEpoch", 3).put("deviceEpoch", 1);
    }

    /** The production state: the documents and the durable finish of their assignment, as the server acknowledged it. */
    void writeState(JSONObject... documents) throws Exception {
        String finishId = "c3d4e5f6-0718-4293-a4b5-c6d7e8f90a1b";
        JSONObject receipt = new JSONObject().put("id", finishId).put("assignmentId", ASSIGNMENT).put("orderId", "order-99").put("version", 2)
                .put("receivedAt", "2025-06-02T09:30:00Z").put("completedAt", "2025-06-02T09:15:00Z").put("durable", true)
                .put("kind", "assignmentFinish").put("documentBatchId", CONFIRMED).put("origin", workspaceOrigin());
        JSONObject finish = new JSONObject().put("id", finishId).put("assignmentId", ASSIGNMENT).put("orderId", "order-99")
                .put("origin", workspaceOrigin()).put("receipt", receipt).put("completionMode", "with_cmr").put("expectedVersion", 2)
                .put("documentBatchId", CONFIRMED);
        List<JSONObject> list = new ArrayList<>(List.of(documents));
        String state = new JSONObject().put("documents", new JSONArray(list)).put("assignmentFinishes", new JSONArray().put(finish)).toString();
        assertEquals("ok", this.device.await(this.device.call("writeAppState", DriverHttpTest.map("stateNamespace", "production", "json", state))).status);
    }

    Device.Reply readState() {
        return this.device.await(this.device.call("readAppState", DriverHttpTest.map("stateNamespace", "production")));
    }
}
