/*
 * Brings stored local state in line with a server snapshot, but only if the store still holds
 * exactly the bytes seen when the sync began. It advances the mirrored metadata's offset, commits
 * each pending entry to a DocumentLedger and drops that entry's documents, then finds assignments
 * the server reports completed that nothing local or in the ledger still refers to. For those
 * assignments it removes matching company states, capture intents and assignment finishes, then
 * writes the state and returns it as JSON text. The store is written per committed entry and again
 * at the end, so a failure part way keeps earlier writes.
 */
package unnamed;

import android.content.Context;

import java.util.ArrayList;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StateSyncTask implements Action {
    public final AppStateStore store;

    /**
     * The stored bytes observed when the sync started. If the store no longer
     * holds exactly these bytes, nothing is written.
     */
    public final byte[] expectedBytes;
    /**
     * A second store, written only with the metadata JSON.
     */
    public final AppStateStore mirror;
    /**
     * Serves both as the base of the rewritten metadata and as the reference that company origins
     * are matched against.
     */
    public final Map metadata;
    /**
     * Offset carried in the metadata; run writes it back advanced by 3.
     */
    public final int offset;

    public final Context context;

    /** Entries to commit to the ledger and remove from the stored documents. */
    public final List pendingEntries;
    /**
     * Local state that run changes in place and writes back to store; its documents,
     * companyStates, captureIntents and assignmentFinishes are all rewritten.
     */
    public final JSONObject state;
    /**
     * Read only, for serverNow and assignments.
     */
    public final JSONObject serverState;
    public StateSyncTask(AppStateStore store, byte[] expectedBytes, AppStateStore mirror, Map metadata, int offset, Context context, List pendingEntries, JSONObject state, JSONObject serverState) {
        this.store = store;
        this.expectedBytes = expectedBytes;
        this.mirror = mirror;
        this.metadata = metadata;
        this.offset = offset;
        this.context = context;
        this.pendingEntries = pendingEntries;
        this.state = state;
        this.serverState = serverState;
    }

    @Override
    public Object run() {
        try {
            AppStateStore store = this.store;
            byte[] expectedBytes = this.expectedBytes;
            Context context = this.context;
            List pendingEntries = this.pendingEntries;
            JSONObject state = this.state;
            JSONObject serverState = this.serverState;
            AppStateStore mirror = this.mirror;
            Map metadata = this.metadata;
            int offset = this.offset;

            byte[] storedBytes = store.readDecrypted();
            // A mismatch means the stored state changed since the sync started:
            // leave it untouched.
            if (storedBytes == null || !Arrays.equals(storedBytes, expectedBytes)) {
                // If throwWithCode returns instead of throwing, run still returns null without
                // writing anything.
                ThrowHelper.throwWithCode("STATE_CHANGED", "Local document state changed; history was preserved.");
                return null;
            }

            // Advance the offset by 3, wrapping to 0 before it would overflow.
            String advancedMetadata = new JSONObject(metadata)
                    .put("offset", offset > 2_147_483_644 ? 0 : offset + 3).toString();
            // Example: offset 10 becomes 13, 2147483644 becomes 2147483647, and 2147483645 wraps
            // to 0.
            byte[] bytes = advancedMetadata.getBytes(StandardCharsets.UTF_8);
            // This write happens before any entry is committed, so it stands even when every later
            // commit fails.
            mirror.writeBytes(bytes);

            // Commit each entry to the ledger; once committed, drop its document
            // and persist the state.
            DocumentLedger ledger = new DocumentLedger(context);
            for (JSONObject entry : (List<JSONObject>) pendingEntries) {
                try {
                    // An entry whose purge throws is skipped: its document stays in state and
                    // nothing is written for it.
                    DocumentLedger.purgeCapture(ledger, entry, state);
                } catch (Exception e) {
                    continue;
                }

                // State is re-read on each pass, so documents removed for earlier entries stay
                // removed.
                JSONArray documents = state.optJSONArray("documents");
                List documentEntries = AssignmentSync.toJsonObjectList(documents);
                ArrayList filterEntries = new ArrayList();
                for (Object object : documentEntries) {
                    // Every document with the entry's id is dropped; an entry without an id makes
                    // getString throw, which ends run after the earlier writes.
                    if (!Objects.equals(((JSONObject)object).optString("id"), entry.getString("id"))) {
                        filterEntries.add(object);
                    }
                }
                JSONArray filteredDocuments = new JSONArray(filterEntries);

                state.put("documents", filteredDocuments);
                byte[] bytes2 = state.toString().getBytes(StandardCharsets.UTF_8);
                // Writing after each entry means a later failure leaves the earlier removals
                // persisted.
                store.writeBytes(bytes2);
            }

            // Keep the local contexts for which the server reports exactly one
            // assignment with the same order in state "completed", and for which
            // no document or pending event still refers to the assignment.
            // Contexts failing any check are skipped.
            long serverNow = AssignmentSync.parseIsoMillis(serverState.getString("serverNow"));
            List allFinishes = AssignmentSync.toJsonObjectList(serverState.getJSONArray("assignments"));
            Iterable localContexts = AssignmentSync.collectCompanyStates(state, metadata);
            // Holds the local contexts that pass every check below.
            List finishesSeen = new ArrayList();
            for (Object sealObject : localContexts) {
                JSONObject seal = (JSONObject) sealObject;
                try {
                    String sealedAssignmentId = seal.getString("assignmentId");

                    boolean found = false;
                    JSONObject finish = null;

                    for (Object finishObject : allFinishes) {
                        if (Objects.equals(((JSONObject) finishObject).getString("assignmentId"), sealedAssignmentId)) {
                            if (found) throw new IllegalArgumentException("Collection contains more than one matching element.");
                            found = true;
                            finish = (JSONObject) finishObject;
                        }
                    }
                    if (!found) {
                        throw new NoSuchElementException("Collection contains no element matching the predicate.");
                    }

                    // A different order id, or any state other than completed, rejects the
                    // context.
                    if (!Objects.equals(finish.getString("orderId"), seal.getString("orderId"))
                            || !Objects.equals(finish.getString("state"), "completed")) {
                        throw new IllegalArgumentException("Failed requirement.");
                    }
                    // If this validation throws, the context is skipped like any other failed
                    // check.
                    AssignmentSync.validateAssignmentFinish(state, metadata, finish, serverNow);

                    List archiveFinishes = AssignmentSync.toJsonObjectList(
                            state.optJSONArray("documents"));
                    // Documents are read after the commit loop, so the ones it removed no longer
                    // block a context.
                    for (Object archiveFinish : archiveFinishes) {
                        JSONObject origin = ((JSONObject) archiveFinish).optJSONObject("origin");
                        if (Objects.equals(origin != null ? origin.optString("assignmentId") : null,
                                sealedAssignmentId)) {
                            throw new IllegalArgumentException("Failed requirement.");
                        }
                    }
                    List pendingFinishes = AssignmentSync.toJsonObjectList(
                            state.optJSONArray("pendingEvents"));
                    for (Object pendingFinish : pendingFinishes) {
                        if (Objects.equals(((JSONObject) pendingFinish).optString("assignmentId"),
                                sealedAssignmentId)) {
                            throw new IllegalArgumentException("Failed requirement.");
                        }
                    }
                } catch (Exception e) {
                    continue;
                }
                // Reached only when the search found one match and every requirement held.
                finishesSeen.add(seal);
            }

            // The size of finishesSeen serves only as the initial capacity.
            ArrayList retainedCandidates = new ArrayList(
                CollectionSizes.sizeOrDefault(finishesSeen)
            );

            for (Object proof : finishesSeen) {
                retainedCandidates.add(
                        ((JSONObject) proof).getString("assignmentId")
                );
            }

            // Several contexts that name the same assignment collapse to one id here.
            Set distinctAssignments = ListJoiner.toSet(retainedCandidates);

            // Of these, keep the assignments that no ledger blob or capture
            // refers to through its origin.
            ArrayList unverified = new ArrayList();
            for (Object object : distinctAssignments) {
                String assignmentId = (String) object;
                boolean referenced = false;
                // The ledger is read under DocumentLedger.LOCK once per assignment, and the lock
                // is held only while its blobs and captures are scanned.
                synchronized (DocumentLedger.LOCK) {
                    JSONObject json = ledger.readLedger();
                    List sections = Arrays.asList(new String[]{"blobs", "captures"});
                    for (Object section : sections) {
                        // A ledger without a blobs or captures section makes getJSONObject throw,
                        // which ends run after the writes so far.
                        JSONObject entry = json.getJSONObject((String) section);
                        Iterator<String> keys = entry.keys();
                        Iterator keyIterator = Sequences.asSequence(keys).iterator();
                        while (keyIterator.hasNext()) {
                            JSONObject origin = entry.getJSONObject((String) keyIterator.next())
                                    .optJSONObject("origin");
                            // An entry without an origin compares null with the id and never
                            // counts as a reference.
                            if (Objects.equals(origin != null ? origin.optString("assignmentId") : null, assignmentId)) {
                                referenced = true;
                                break;
                            }
                        }
                        if (referenced) {
                            break;
                        }
                    }
                }
                if (!referenced) {
                    unverified.add(assignmentId);
                }
            }
            // This set drives all three removals below: company states, capture intents and
            // assignment finishes.
            Set unverifiedAssignments = ListJoiner.toSet(unverified);

            JSONObject companyStates = state.optJSONObject("companyStates");
            if (companyStates != null) {
                Iterator<String> serverCompanyIds = companyStates.keys();
                if (serverCompanyIds != null) {
                    for (String companyId : Sequences.<String>toList(Sequences.asSequence(serverCompanyIds))) {
                        JSONObject seal = companyStates.getJSONObject(companyId);
                        // A company state is removed only when its assignment is in the set and
                        // its origin matches the metadata; the map is changed inside state itself.
                        if (unverifiedAssignments.contains(seal.optString("assignmentId"))
                                && AssignmentSync.matchesCompanyOrigin(seal, metadata)) {
                            companyStates.remove(companyId);
                        }
                    }
                }
            }
            JSONArray captureIntents = state.optJSONArray("captureIntents");
            List captureIntentsList = AssignmentSync.toJsonObjectList(captureIntents);
            ArrayList retainedIntents = new ArrayList();

            for (Iterator iterator = captureIntentsList.iterator(); iterator.hasNext(); ) {
                JSONObject intent = (JSONObject) iterator.next();
                // Server assignments are parsed again for every intent.
                JSONArray assignments = serverState.optJSONArray("assignments");
                List assignmentsList = AssignmentSync.toJsonObjectList(assignments);
                Iterator assignmentIterator = assignmentsList.iterator();
                Object match = null;
                boolean contain = false;

                // The single matching assignment, or null when none or several match.
                while (assignmentIterator.hasNext()) {
                    Object candidate = assignmentIterator.next();
                    JSONObject assignment = (JSONObject) candidate;
                    if (!Objects.equals(assignment.optString("assignmentId"), intent.optString("assignmentId"))) {
                        continue;
                    }
                    if (!contain) {
                        contain = true;
                        match = candidate;
                        continue;
                    }
                    match = null;
                    break;
                }

                JSONObject assignment = (JSONObject) match;
                JSONObject origin = null;
                // With no single matching assignment, or with no finishReceipt, origin stays null
                // and is passed to sameOrigin as is.
                if (assignment != null) {
                    JSONObject finishReceipt = assignment.optJSONObject("finishReceipt");
                    if (finishReceipt != null) {
                        origin = finishReceipt.optJSONObject("origin");
                    }
                }

                // An intent is dropped only when all three checks hold; every other intent is kept
                // in its original order.
                if (unverifiedAssignments.contains(intent.optString("assignmentId"))
                        && AssignmentSync.matchesCompanyOrigin(intent, metadata)
                        && AssignmentSync.sameOrigin(intent, origin)) {
                    continue;
                }
                retainedIntents.add(intent);
            }

            JSONArray filteredCaptureIntents = new JSONArray(retainedIntents);
            state.put("captureIntents", filteredCaptureIntents);

            JSONArray assignmentFinishes = state.optJSONArray("assignmentFinishes");
            List assignmentFinishesList = AssignmentSync.toJsonObjectList(assignmentFinishes);
            ArrayList retainedFinishes = new ArrayList();

            for (Iterator finishIterator = assignmentFinishesList.iterator(); finishIterator.hasNext(); ) {
                JSONObject finishEntry = (JSONObject) finishIterator.next();

                JSONArray assignments = serverState.optJSONArray("assignments");
                List assignmentsList = AssignmentSync.toJsonObjectList(assignments);

                Iterator assignmentIterator = assignmentsList.iterator();
                Object match = null;
                boolean contain = false;

                // The single matching assignment, or null when none or several match.
                while (assignmentIterator.hasNext()) {
                    Object candidate = assignmentIterator.next();
                    JSONObject assignment = (JSONObject) candidate;
                    if (!Objects.equals(assignment.optString("assignmentId"), finishEntry.optString("assignmentId"))) {
                        continue;
                    }
                    if (!contain) {
                        contain = true;
                        match = candidate;
                        continue;
                    }
                    match = null;
                    break;
                }

                JSONObject assignment = (JSONObject) match;
                JSONObject finishReceipt = null;
                if (assignment != null) {
                    finishReceipt = assignment.optJSONObject("finishReceipt");
                }

                // A finish is dropped only when every condition holds: its assignment is in the
                // set, blockedReason is missing or JSON null, its id equals the receipt id, and
                // its origin matches both the metadata and the receipt's origin. With no receipt,
                // the id is compared with null, and optString never returns null, so the finish is
                // kept.
                if (unverifiedAssignments.contains(finishEntry.optString("assignmentId"))
                        && finishEntry.isNull("blockedReason")
                        && Objects.equals(finishEntry.optString("id"), finishReceipt != null ? finishReceipt.optString("id") : null)
                        && AssignmentSync.matchesCompanyOrigin(finishEntry.optJSONObject("origin"), metadata)
                        && AssignmentSync.sameOrigin(finishEntry.optJSONObject("origin"),
                                finishReceipt != null ? finishReceipt.optJSONObject("origin") : null)) {
                    continue;
                }
                retainedFinishes.add(finishEntry);
            }

            JSONArray filteredAssignmentFinishes = new JSONArray(retainedFinishes);
            state.put("assignmentFinishes", filteredAssignmentFinishes);

            byte[] bytes3 = state.toString().getBytes(StandardCharsets.UTF_8);
            // This final write carries the company-state, capture-intent and finish removals, and
            // the returned text is the same serialised state.
            store.writeBytes(bytes3);

            return state.toString();
        } catch (Throwable thrown) {
            // Checked exceptions such as JSONException leave run() unchanged and undeclared.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
