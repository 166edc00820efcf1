/*
 * Validates and filters assignment data held in a JSON state object against a companyState map
 * keyed by companyId, membershipId and installationId. selectReceivedDocuments picks received
 * documents whose assignment has no other activity. parseScanVariants checks a scan list and keys
 * it by variant. validateAssignmentFinish finds the stored finish that matches an incoming one and
 * cross-checks its receipts, origins and timestamps. All three share the helpers toJsonObjectList,
 * matchesCompanyOrigin, sameOrigin and parseIsoMillis, and each failed check calls
 * ThrowHelper.throwIllegalArgument with "Failed requirement." and then returns null.
 */
package unnamed;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AssignmentSync {
    /**
     * Lowercase hexadecimal UUID shape, 8-4-4-4-12 digits; checked against both the origin
     * assignment id and the document id before a document is selected.
     */
    public static final PatternMatcher uuidRegex = new PatternMatcher("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}");
    /**
     * Lowercase hexadecimal SHA-256 digest shape, exactly 64 digits; uppercase digits do not
     * match.
     */
    public static final PatternMatcher sha256Regex = new PatternMatcher("[0-9a-f]{64}");

    /**
     * Returns, in document order, each document whose status is received, whose origin matches
     * companyState, whose origin assignment differs from the server snapshot's current order, and
     * whose origin assignment id and own id both look like UUIDs.
     */
    public static ArrayList selectReceivedDocuments(JSONObject state, Map companyState) throws JSONException {
        JSONObject serverRevealAssignmentOrder;
        String assignmentId;
        JSONObject serverSnapshot = state.optJSONObject("serverSnapshot");
        // Without serverSnapshot.order, assignmentId stays null, so no document is excluded for
        // belonging to the current order.
        if (serverSnapshot != null && (serverRevealAssignmentOrder = serverSnapshot.optJSONObject("order")) != null) {
            assignmentId = serverRevealAssignmentOrder.optString("assignmentId");
        } else {
            assignmentId = null;
        }
        List<JSONObject> documents = toJsonObjectList(state.optJSONArray("documents"));
        List<JSONObject> pendingEvents = toJsonObjectList(state.optJSONArray("pendingEvents"));
        ArrayList receivedDocuments = new ArrayList();
        // A received document is skipped when its assignment already has a non-received document or a pending event
        nextDocument:
        for (JSONObject document : documents) {
            JSONObject originA = document.optJSONObject("origin");
            String origin;
            if (originA != null) {
                // optString yields an empty string when the key is missing, which fails the UUID
                // check below.
                origin = originA.optString("assignmentId");
            } else {
                origin = null;
            }
            // matchesCompanyOrigin rejects a missing origin object, so documents without one never
            // pass this test.
            if (Objects.equals(document.optString("status"), "received") && matchesCompanyOrigin(originA, companyState)
                    && !Objects.equals(origin, assignmentId)) {
                // origin is non-null whenever this line runs, because a null origin object has
                // already failed matchesCompanyOrigin.
                String originId = origin != null ? origin : "";
                PatternMatcher patternMatcher = uuidRegex;
                if (patternMatcher.matches(originId)) {
                    String documentId = document.optString("id");
                    if (patternMatcher.matches(documentId)) {
                        // The scan covers every document, including this one, but this one is
                        // received and so never triggers the skip; e.g. documents A (received,
                        // assignment X) and B (any other status, assignment X) leave A out.
                        if (!documents.isEmpty()) {
                            for (JSONObject anObject : documents) {
                                JSONObject jsonObject = anObject.optJSONObject("origin");
                                if (Objects.equals(jsonObject != null ? jsonObject.optString("assignmentId") : null, origin)
                                        && !Objects.equals(anObject.optString("status"), "received")) {
                                    continue nextDocument;
                                }
                            }
                        }
                        // A queued pending event for the same assignment also keeps the document
                        // out.
                        if (!pendingEvents.isEmpty()) {
                            for (JSONObject pendingEvent : pendingEvents) {
                                if (Objects.equals(pendingEvent.optString("assignmentId"), origin)) {
                                    continue nextDocument;
                                }
                            }
                        }
                        receivedDocuments.add(document);
                    }
                }
            }
        }
        return receivedDocuments;
    }

    /**
     * Builds an insertion-ordered map from variant to KeyValue(sha256, byteCount). Each entry
     * needs variant scan_pdf or photo_pdf with no repeats, an integer byteCount in range and a
     * 64-digit sha256, and the finished map must contain scan_pdf. A null array becomes an empty
     * list and so fails the final check.
     */
    public static LinkedHashMap parseScanVariants(JSONArray value) throws JSONException {
        String variant;
        boolean isKnownVariant;
        long byteCount;
        String sha256;

        LinkedHashMap result = new LinkedHashMap();
        for (JSONObject scan : (List<JSONObject>) toJsonObjectList(value)) {
            // getString throws JSONException when variant is missing.
            variant = scan.getString("variant");
            isKnownVariant = DriverSupport.setOf(new String[]{"scan_pdf", "photo_pdf"}).contains(variant);
            if (!isKnownVariant || result.containsKey(variant)) {
                ThrowHelper.throwIllegalArgument("Failed requirement.");
                return null;
            }
            Object byteCountRaw = scan.get("byteCount");
            // Only Integer or Long values pass; a fractional number or a numeric string fails.
            if (!(byteCountRaw instanceof Integer) && !(byteCountRaw instanceof Long)) {
                ThrowHelper.throwIllegalArgument("Failed requirement.");
                return null;
            }
            // Widening to long first lets Integer and Long values be range-checked alike; e.g.
            // 33554432 (exactly 32 MiB) passes and 33554433 fails.
            byteCount = ((Number) byteCountRaw).longValue();
            // Between 1 byte and 32 MiB inclusive
            if (byteCount < 1L || byteCount >= 33554433L) {
                ThrowHelper.throwIllegalArgument("Failed requirement.");
                return null;
            }
            sha256 = scan.getString("sha256");
            if (!sha256Regex.matches(sha256)) {
                ThrowHelper.throwIllegalArgument("Failed requirement.");
                return null;
            }
            result.put(variant, new KeyValue(sha256, Long.valueOf(byteCount)));
        }
        // scan_pdf is mandatory, so a list holding only photo_pdf fails here.
        if (result.containsKey("scan_pdf")) {
            return result;
        }
        ThrowHelper.throwIllegalArgument("Failed requirement.");
        return null;
    }

    /**
     * Finds exactly one entry in state.assignmentFinishes whose assignmentId matches finish, whose
     * id matches the finishReceipt id, whose blockedReason is null, and whose origin matches both
     * companyState and the receipt origin. It then cross-checks that stored entry, the entry's own
     * receipt and the incoming receipt, and returns the incoming receipt when every check holds.
     * snapshotIatMs is the latest epoch-millisecond instant the finalization may carry.
     */
    public static JSONObject validateAssignmentFinish(JSONObject state, Map companyState, JSONObject finish, long snapshotIatMs) throws JSONException {
        long completedAt;
        long finalizedAt;
        String assignmentId = finish.getString("assignmentId");
        JSONObject receipt = finish.getJSONObject("finishReceipt");
        Iterator it = toJsonObjectList(state.optJSONArray("assignmentFinishes")).iterator();
        int found = 0;
        Object match = null;
        while (it.hasNext()) {
            Object element = it.next();
            JSONObject item = (JSONObject) element;
            // isNull is true both for a missing key and for JSON null, so entries without
            // blockedReason qualify.
            if (Objects.equals(item.optString("assignmentId"), assignmentId)
                    && Objects.equals(item.optString("id"), receipt.optString("id")) && item.isNull("blockedReason")
                    && matchesCompanyOrigin(item.optJSONObject("origin"), companyState)
                    && sameOrigin(item.optJSONObject("origin"), receipt.getJSONObject("origin"))) {
                // A second match fails instead of picking one; no match at all throws
                // NoSuchElementException.
                if (found == 0) {
                    found = 1;
                    match = element;
                    continue;
                }
                ThrowHelper.throwIllegalArgument("Collection contains more than one matching element.");
                return null;
            }
        }
        if (found == 0) {
            throw new NoSuchElementException("Collection contains no element matching the predicate.");
        }
        JSONObject receiptV2 = (JSONObject) match;
        JSONObject receiptReceipt = receiptV2.getJSONObject("receipt");
        // Both receipts must hold the boolean true for durable; a string "true" fails, and a
        // missing key makes get throw JSONException.
        if (Objects.equals(receipt.get("durable"), true) && Objects.equals(receiptReceipt.get("durable"), true)) {
            if (Objects.equals(receipt.getString("kind"), "assignmentFinish") && Objects.equals(receiptReceipt.getString("kind"), "assignmentFinish")) {
                // The stored receipt and the incoming receipt must agree on all six fields; get
                // throws JSONException if either lacks one.
                for (String key : (List<String>) Arrays.asList(new String[]{"id", "assignmentId", "orderId", "version", "receivedAt", "completedAt"})) {
                    if (!Objects.equals(receiptReceipt.get(key), receipt.get(key))) {
                        ThrowHelper.throwIllegalArgument("Failed requirement.");
                        return null;
                    }
                }
                // The identity fields must also equal those on the stored finish entry itself.
                for (String key : (List<String>) Arrays.asList(new String[]{"id", "assignmentId", "orderId"})) {
                    if (!Objects.equals(receipt.get(key), receiptV2.get(key))) {
                        ThrowHelper.throwIllegalArgument("Failed requirement.");
                        return null;
                    }
                }
                // In without_cmr mode no document batch may exist: the stored entry must lack the
                // key, and both receipts must have it null or missing.
                if (Objects.equals(receiptV2.optString("completionMode"), "without_cmr")) {
                    if (!(!receiptV2.has("documentBatchId") && receiptReceipt.isNull("documentBatchId") && receipt.isNull("documentBatchId"))) {
                        ThrowHelper.throwIllegalArgument("Failed requirement.");
                        return null;
                    }
                    // completionMode and missingCmrReason must be equal across all three objects.
                    for (String key : (List<String>) Arrays.asList(new String[]{"completionMode", "missingCmrReason"})) {
                        if (!(Objects.equals(receiptReceipt.get(key), receiptV2.get(key)) && Objects.equals(receipt.get(key), receiptV2.get(key)))) {
                            ThrowHelper.throwIllegalArgument("Failed requirement.");
                            return null;
                        }
                    }
                    // unavailable is the only reason accepted for finishing without CMR.
                    boolean isEqual = Objects.equals(receipt.getString("missingCmrReason"), "unavailable");
                    if (!isEqual) {
                        ThrowHelper.throwIllegalArgument("Failed requirement.");
                        return null;
                    }
                    // Any document in state whose origin belongs to this assignment contradicts a
                    // finish without CMR.
                    List<JSONObject> documents = toJsonObjectList(state.optJSONArray("documents"));
                    if (!documents.isEmpty()) {
                        for (JSONObject document : documents) {
                            JSONObject documentOrigin = document.optJSONObject("origin");
                            if (Objects.equals(documentOrigin != null ? documentOrigin.optString("assignmentId") : null, assignmentId)) {
                                ThrowHelper.throwIllegalArgument("Failed requirement.");
                                return null;
                            }
                        }
                    }
                } else if (!Objects.equals(receiptReceipt.get("documentBatchId"), receipt.get("documentBatchId")) || !Objects.equals(receipt.get("documentBatchId"), receiptV2.get("documentBatchId"))) {
                    // Reached in any other completion mode when documentBatchId differs between
                    // the two receipts and the stored entry.
                    ThrowHelper.throwIllegalArgument("Failed requirement.");
                    return null;
                }
                // The receipt version must equal the version the stored entry expected.
                if (!Objects.equals(receipt.get("version"), receiptV2.get("expectedVersion"))) {
                    ThrowHelper.throwIllegalArgument("Failed requirement.");
                    return null;
                }
                JSONObject originV2 = receipt.getJSONObject("origin");
                // Both receipt origins must belong to companyState, and then all five origin keys
                // must agree with the stored entry's origin and the stored receipt's origin.
                if (matchesCompanyOrigin(originV2, companyState) && matchesCompanyOrigin(receiptReceipt.getJSONObject("origin"), companyState)) {
                    for (String key : (List<String>) Arrays.asList(new String[]{"companyId", "membershipId", "installationId", "workspaceEpoch", "deviceEpoch"})) {
                        if (!(Objects.equals(originV2.get(key), receiptV2.getJSONObject("origin").get(key)) && Objects.equals(originV2.get(key), receiptReceipt.getJSONObject("origin").get(key)))) {
                            ThrowHelper.throwIllegalArgument("Failed requirement.");
                            return null;
                        }
                    }
                    // The receipt must refer to the same order as the finish.
                    if (Objects.equals(receipt.getString("orderId"), finish.getString("orderId"))) {
                        // Timestamps are compared as epoch milliseconds, so texts that differ only
                        // in fractional digits, such as ":00Z" and ":00.000Z", still match.
                        String completedAtRaw = finish.getString("completedAt");
                        completedAt = parseIsoMillis(completedAtRaw);
                        String finalizedAtRaw = finish.getString("finalizedAt");
                        finalizedAt = parseIsoMillis(finalizedAtRaw);
                        String completedAtRawV2 = receipt.getString("completedAt");
                        long completedAtV2 = parseIsoMillis(completedAtRawV2);
                        // completedAt must equal the receipt's completedAt, finalizedAt must equal
                        // its receivedAt, and completedAt ≤ finalizedAt ≤ snapshotIatMs must hold;
                        // e.g. completedAt 1000, finalizedAt 5000 and snapshotIatMs 4000 fail
                        // because 5000 > 4000.
                        if (completedAt != completedAtV2 || finalizedAt != parseIsoMillis(receipt.getString("receivedAt")) || completedAt > finalizedAt || finalizedAt > snapshotIatMs) {
                            ThrowHelper.throwIllegalArgument("Failed requirement.");
                            return null;
                        }
                        // The incoming receipt is returned, not the stored entry's receipt.
                        return receipt;
                    }
                    ThrowHelper.throwIllegalArgument("Failed requirement.");
                    return null;
                }
                ThrowHelper.throwIllegalArgument("Failed requirement.");
                return null;
            }
            ThrowHelper.throwIllegalArgument("Failed requirement.");
            return null;
        }
        ThrowHelper.throwIllegalArgument("Failed requirement.");
        return null;
    }

    /**
     * Passes each key of state.companyStates to CompanyStateMapper.invoke and keeps the result
     * whenever CompanyFilter.invoke returns true, in key iteration order. A missing companyStates
     * gives an immutable empty list; otherwise the result is a new ArrayList.
     */
    public static List collectCompanyStates(JSONObject state, Map companyState) {
        List sequenceOfValues;
        JSONObject companyStatesObject;
        Iterator iterator;
        IteratorSequence companyStateIds;
        CompanyStateMapper companyStateEntries;
        CompanyFilter includedCompanyStates;

        JSONObject companyStates = state.optJSONObject("companyStates");
        if (companyStates == null) {
            sequenceOfValues = Collections.emptyList();
        } else {
            companyStatesObject = companyStates;
            iterator = companyStatesObject.keys();
            companyStateIds = Sequences.asSequence(iterator);
            companyStateEntries = new CompanyStateMapper(1, companyStatesObject);
            includedCompanyStates = new CompanyFilter(2, companyState, state);
            sequenceOfValues = new ArrayList();
            for (Object companyStateId : companyStateIds) {
                Object entry = companyStateEntries.invoke(companyStateId);
                if ((Boolean) includedCompanyStates.invoke(entry)) {
                    sequenceOfValues.add(entry);
                }
            }
        }
        return sequenceOfValues;
    }

    /**
     * Null gives an empty list. Every element must be a JSON object, or getJSONObject throws
     * JSONException.
     */
    public static List toJsonObjectList(JSONArray value) throws JSONException {
        List result;
        if (value == null) {
            result = Collections.emptyList();
        } else {
            // Walks indices from 0 up to value.length(), reading each element as a JSON object in
            // order.
            SteppedIntRange indices = SteppedIntRange.until(0, value.length());
            ArrayList objects = new ArrayList(CollectionSizes.sizeOrDefault(indices));
            Iterator iterator = indices.iterator();
            while (true) {
                IndexIterator indexIterator = (IndexIterator) iterator;
                if (!indexIterator.hasNext) {
                    break;
                }
                objects.add(value.getJSONObject(indexIterator.nextInt()));
            }
            result = objects;
        }
        return result;
    }

    /**
     * True only when both origins are present and each of the five keys exists in both, is
     * non-null in the expected origin, and has equal values. opt returns raw values, so 1 and "1",
     * or an Integer and a Long, differ.
     */
    public static boolean sameOrigin(JSONObject expectedOrigin, JSONObject actualOrigin) {
        if (expectedOrigin == null || actualOrigin == null) {
            return false;
        }
        List keys = Arrays.asList(new String[]{"companyId", "membershipId", "installationId", "workspaceEpoch", "deviceEpoch"});
        if (!keys.isEmpty()) {
            for (String key : (List<String>) keys) {
                if (!(expectedOrigin.has(key) && actualOrigin.has(key) && !expectedOrigin.isNull(key)
                        && Objects.equals(expectedOrigin.opt(key), actualOrigin.opt(key)))) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Compares three keys with optString, so a missing key becomes an empty string and fails
     * against any other string in companyState; map values that are not Strings never match.
     */
    public static boolean matchesCompanyOrigin(JSONObject origin, Map companyState) {
        if (origin == null) {
            return false;
        }
        List keys = Arrays.asList(new String[]{"companyId", "membershipId", "installationId"});
        if (!keys.isEmpty()) {
            for (String key : (List<String>) keys) {
                if (!Objects.equals(origin.optString(key), companyState.get(key))) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Accepts ISO-8601 instant text ending in Z; text Instant.parse rejects throws
     * DateTimeParseException, and null throws NullPointerException.
     */
    public static long parseIsoMillis(String isoInstant) {
        return Instant.parse(isoInstant).toEpochMilli();
    }
}
