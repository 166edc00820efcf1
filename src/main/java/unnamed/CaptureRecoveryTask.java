/*
 * Runs one of three jobs chosen by kind, using payload and extra as that job's inputs. Kind 0
 * sends a new-assignment notice for a lease unless it is already notified. Kind 1 writes a byte
 * array to a store. Any other kind scans the capture ledger for one origin and returns a list of
 * maps, one per capture, advancing some capture states on the way. Each capture can pass through
 * several state branches in the same pass, because a branch that updates the ledger reloads the
 * capture and lets later checks see the new state.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;

import org.json.JSONObject;

/**
 * kind picks the job, and the casts of payload and extra depend on it, so a mismatched pair fails
 * with ClassCastException inside run.
 */
public final class CaptureRecoveryTask implements Action {
    public final int kind;
    public final Object payload;
    public final Object extra;

    public CaptureRecoveryTask(int kind, Object payload, Object extra) {
        this.kind = kind;
        this.payload = payload;
        this.extra = extra;
    }

    @Override
    public final Object run() {
        try {
            // Every kind other than 0 and 1 falls to the default branch, so kind 2 and kind 7 both
            // run the ledger scan.
            switch (this.kind) {
                case 0: {
                    LeaseState lease = (LeaseState) this.payload;
                    JSONObject profile = (JSONObject) this.extra;
                    // A lease that is already notified skips the notice, but the task still
                    // returns the unit result.
                    if (!lease.notified) {
                        try {
                            Context context = lease.context;
                            AssignmentNotifier.notifyNewAssignment(context, lease.assignments, profile);
                        } catch (Exception error) {
                            // A failed notification does not fail the task.
                        }
                    }
                    return UnitResult.INSTANCE;
                }
                case 1: {
                    AppStateStore store = (AppStateStore) this.payload;
                    byte[] payloadBytes = (byte[]) this.extra;
                    // The result is the Boolean true once writeBytes returns, whatever the store
                    // did with the bytes.
                    store.writeBytes(payloadBytes);
                    return true;
                }
                default: {
                    DriverNativeBridge bridge = (DriverNativeBridge) this.payload;
                    Origin origin = (Origin) this.extra;
                    DocumentLedger ledger = new DocumentLedger(bridge.activity);
                    ArrayList records;
                    // The whole scan, including every ledger read and write below, runs under
                    // DocumentLedger.LOCK, so code that takes the same lock cannot interleave a
                    // ledger change with it.
                    synchronized (DocumentLedger.LOCK) {
                        JSONObject captures = ledger.readLedger().getJSONObject("captures");
                        Iterator<String> keys = captures.keys();
                        // The key names are copied into a list before the loop, so the captures
                        // iterated are fixed when the scan starts.
                        List captureIds = Sequences.toList(Sequences.asSequence(keys));
                        records = new ArrayList<>();
                        for (String capture : (List<String>) captureIds) {
                            JSONObject candidate = captures.getJSONObject(capture);
                            JSONObject originJson = candidate.getJSONObject("origin");
                            // Each capture's stored origin is parsed and compared by identity, and
                            // captures of any other origin are skipped without a record.
                            if (!Objects.equals(ArgumentParser.parseDocumentOrigin(ProfileInstallerCodec.jsonToMap(originJson)).identity, origin.identity)) {
                                continue;
                            }
                            // This branch handles a cancelled capture with no blob id. A cancelled
                            // capture that has a blob id falls through every branch and is left
                            // out of the result.
                            if (Objects.equals(candidate.optString("state"), "cancelled")) {
                                String blobId = candidate.optString("blobId");
                                if (blobId.length() == 0) {
                                    File file = new File(ProfileInstallerCodec.getPendingCaptureFile(ledger.appContext), candidate.getString("filename"));
                                    try {
                                        // The ledger is read again, and candidate is rebound to
                                        // the fresh copy, so the state change below is made on the
                                        // object that writeLedger saves.
                                        JSONObject current = ledger.readLedger();
                                        candidate = current.getJSONObject("captures").getJSONObject(capture);
                                        // A missing or empty temporary file has nothing to import,
                                        // so the capture is cleaned up and no record is added.
                                        if (!file.exists() || file.length() == 0L) {
                                            ledger.cleanCancelledCapture(current, candidate, new CaptureRef(capture, origin, file, Uri.EMPTY));
                                            continue;
                                        }
                                        // Once saved as cancelled_pending_import, the same capture
                                        // falls into the import branch next, in this pass.
                                        candidate.put("state", "cancelled_pending_import");
                                        ledger.writeLedger(current);
                                    } catch (RequestException error) {
                                        KeyValue[] entries = new KeyValue[4];
                                        entries[0] = new KeyValue("captureId", capture);
                                        entries[1] = new KeyValue("state", "recovery_required");
                                        entries[2] = new KeyValue("error", error.code);
                                        entries[3] = new KeyValue("origin", new LinkedHashMap<>(origin.attributes));
                                        records.add(MapBuilders.linkedMapOf(entries));
                                        continue;
                                    }
                                }
                            }
                            if (Objects.equals(candidate.optString("state"), "camera_pending") || Objects.equals(candidate.optString("state"), "cancelled_pending_import")) {
                                File file = new File(ProfileInstallerCodec.getPendingCaptureFile(ledger.appContext), candidate.getString("filename"));
                                // With no file, or an empty one, the capture skips the import and
                                // ends as a plain record that keeps its current state, such as
                                // camera_pending.
                                if (file.exists() && file.length() > 0L) {
                                    try {
                                        // Keeps the checked catch below valid for javac.
                                        if (false) {
                                            throw (RequestException) null;
                                        }
                                        Uri uri = new Uri.Builder().scheme("content").authority(ledger.appContext.getPackageName() + ".driver.files").appendPath("captures").appendPath(file.getName()).build();
                                        // The second argument tells loadCaptureMetadata whether
                                        // the capture was cancelled before import.
                                        ledger.loadCaptureMetadata(new CaptureRef(capture, origin, file, uri), Objects.equals(candidate.optString("state"), "cancelled_pending_import"));
                                        // optJSONObject is used because the capture entry may be
                                        // gone after loading, and a missing entry ends this
                                        // capture with no record.
                                        candidate = ledger.readLedger().getJSONObject("captures").optJSONObject(capture);
                                        if (candidate == null) {
                                            continue;
                                        }
                                    } catch (RequestException error) {
                                        KeyValue[] entries = new KeyValue[4];
                                        entries[0] = new KeyValue("captureId", capture);
                                        entries[1] = new KeyValue("state", "recovery_required");
                                        entries[2] = new KeyValue("error", error.code);
                                        entries[3] = new KeyValue("origin", new LinkedHashMap<>(origin.attributes));
                                        records.add(MapBuilders.linkedMapOf(entries));
                                        continue;
                                    }
                                }
                            }
                            // A ready capture, including one that reached ready during the import
                            // above, always yields a metadata record.
                            if (Objects.equals(candidate.optString("state"), "ready")) {
                                // A pending cleanup removes the camera's temporary file now that
                                // the capture is ready.
                                if (candidate.optBoolean("temporaryCleanupPending")) {
                                    JSONObject current = ledger.readLedger();
                                    JSONObject temp = current.getJSONObject("captures").getJSONObject(capture);
                                    File file = new File(ProfileInstallerCodec.getPendingCaptureFile(ledger.appContext), temp.getString("filename"));
                                    String blobId = temp.getString("blobId");
                                    ledger.readBlob(origin, blobId);
                                    // Both paths are made canonical before comparing, so a file
                                    // name containing ".." cannot make the check pass. This throw
                                    // is not caught per capture, so it leaves run through
                                    // sneakyThrow and ends the whole scan.
                                    File directory = ProfileInstallerCodec.getPendingCaptureFile(ledger.appContext).getCanonicalFile();
                                    if (!Objects.equals(file.getCanonicalFile().getParentFile(), directory)) {
                                        throw new RequestException("PHOTO_PATH_INVALID",
                                                "The camera temporary file is outside its private directory.");
                                    }
                                    // A failed delete keeps the flag set so a later scan tries
                                    // again. A file that is already gone clears the flag.
                                    if (file.exists() && !file.delete()) {
                                        temp.put("temporaryCleanupPending", true);
                                    } else {
                                        temp.remove("temporaryCleanupPending");
                                    }
                                    ledger.writeLedger(current);
                                }
                                // The metadata is built from a fresh ledger read, so it reflects
                                // the cleanup written just above.
                                records.add(DocumentLedger.buildMetadata(ledger.readLedger(), candidate, origin));
                                continue;
                            }
                            // This is the fallback record for any state not handled above.
                            // Still-cancelled captures are left out.
                            if (!Objects.equals(candidate.optString("state"), "cancelled")) {
                                KeyValue[] entries = new KeyValue[3];
                                entries[0] = new KeyValue("captureId", capture);
                                entries[1] = new KeyValue("state", candidate.optString("state"));
                                entries[2] = new KeyValue("origin", new LinkedHashMap<>(origin.attributes));
                                records.add(MapBuilders.linkedMapOf(entries));
                            }
                        }
                    }
                    return records;
                }
            }
        } catch (Throwable thrown) {
            // sneakyThrow rethrows a checked exception such as RequestException or an IO error
            // unchanged from run, which declares none.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
