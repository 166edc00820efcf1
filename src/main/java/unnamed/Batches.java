package unnamed;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The GPS batch of the tracking worker. A batch is the leased context's ten fields, a new
 * batchId and the samples in queue order. Its receipt holds exactly batchId, trackingSessionId,
 * acknowledgedThroughSequence (the batch's last sequence) and receivedAt (an ISO-8601 instant).
 */
public final class Batches {
    private Batches() {
    }

    public static JSONObject build(LocationContext scope, List samples) throws JSONException {
        JSONArray items = new JSONArray();
        for (Object sample : samples) {
            items.put(new JSONObject((Map) sample));
        }
        return new JSONObject(scope.toMap()).put("batchId", UUID.randomUUID().toString()).put("samples", items);
    }

    /**
     * Checks that the receipt acknowledges this batch of this context, and returns the last
     * acknowledged sequence (key) with receivedAt (value).
     */
    public static KeyValue acknowledge(JSONObject receipt, JSONObject batch, LocationContext scope) throws JSONException {
        ErrorGuard.requireKeys(receipt, DriverSupport.setOf("batchId", "trackingSessionId", "acknowledgedThroughSequence", "receivedAt"));
        JSONArray samples = batch.getJSONArray("samples");
        long lastSequence = samples.getJSONObject(samples.length() - 1).getLong("sequence");
        String receivedAt = SessionSupport.requireString(receipt, "receivedAt");
        AssignmentSync.parseIsoMillis(receivedAt);
        if (!Objects.equals(receipt.opt("batchId"), batch.getString("batchId"))
                || !Objects.equals(receipt.opt("trackingSessionId"), scope.toMap().get("trackingSessionId"))
                || SessionSupport.requireLong(receipt, "acknowledgedThroughSequence") != lastSequence) {
            ErrorGuard.fail();
            throw null;
        }
        return new KeyValue(Long.valueOf(lastSequence), receivedAt);
    }
}
