package unnamed;

import android.content.Context;
import android.location.Location;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The bounded queue of location samples, one encrypted file per tracking context. Each sample gets
 * the next sequence number of its context, and acknowledgement removes samples through a sequence;
 * numbering carries on after removal. A context holds at most MAX_SAMPLES samples, and beyond
 * that collection fails with QUEUE_FULL until samples are acknowledged.
 */
public final class LocationSamples {
    /** Static, so every instance's read-modify-write of a queue is serialised. */
    public static final Object LOCK = new Object();
    public static final int MAX_SAMPLES = 2000;
    public final Context context;

    public LocationSamples(Context context) {
        this.context = context.getApplicationContext();
    }

    public AppStateStore store(LocationContext locationContext) {
        return new AppStateStore(this.context, "driver_location_samples." + locationContext.id + ".v1.enc", "tallevan.driver.location-samples.v1", "location-samples-v1/" + locationContext.id, 1_048_576);
    }

    /** The stored queue, or null when the context has none yet. */
    private static JSONObject readQueue(AppStateStore store) throws JSONException {
        byte[] bytes = store.readDecrypted();
        return bytes == null ? null : new JSONObject(new String(bytes, StandardCharsets.UTF_8));
    }

    private static JSONObject emptyQueue() throws JSONException {
        return new JSONObject().put("nextSequence", 1L).put("samples", new JSONArray());
    }

    /** Creates the context's queue when it has none, and fails with QUEUE_FULL when it is full. */
    public void ensureQueueReady(LocationContext locationContext) {
        try {
            synchronized (LOCK) {
                AppStateStore store = store(locationContext);
                JSONObject queue = readQueue(store);
                if (queue == null) {
                    store.writeBytes(emptyQueue().toString().getBytes(StandardCharsets.UTF_8));
                } else if (queue.getJSONArray("samples").length() >= MAX_SAMPLES) {
                    ProfileInstallerCodec.throwQueueFull();
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /** Appends a fix to the context's queue and returns its sequence number. */
    public long append(LocationContext locationContext, Location location) {
        try {
            synchronized (LOCK) {
                AppStateStore store = store(locationContext);
                JSONObject queue = readQueue(store);
                if (queue == null) {
                    queue = emptyQueue();
                }
                JSONArray samples = queue.getJSONArray("samples");
                if (samples.length() >= MAX_SAMPLES) {
                    ProfileInstallerCodec.throwQueueFull();
                }
                long sequence = queue.getLong("nextSequence");
                JSONObject sample = new JSONObject().put("sequence", sequence).put("capturedAtMillis", location.getTime()).put("latitude", location.getLatitude()).put("longitude", location.getLongitude());
                if (location.hasAccuracy()) {
                    sample.put("accuracyMeters", (double) location.getAccuracy());
                }
                if (location.hasAltitude()) {
                    sample.put("altitudeMeters", location.getAltitude());
                }
                if (location.hasSpeed()) {
                    sample.put("speedMetersPerSecond", (double) location.getSpeed());
                }
                if (location.hasBearing()) {
                    sample.put("bearingDegrees", (double) location.getBearing());
                }
                samples.put(sample);
                queue.put("nextSequence", sequence + 1);
                store.writeBytes(queue.toString().getBytes(StandardCharsets.UTF_8));
                return sequence;
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /** {"samples": the oldest samples, at most limit, as maps}; empty for a context without a queue. */
    public Map readSamples(LocationContext locationContext, int limit) {
        try {
            synchronized (LOCK) {
                JSONObject queue = readQueue(store(locationContext));
                ArrayList samples = new ArrayList();
                JSONArray stored = queue != null ? queue.getJSONArray("samples") : new JSONArray();
                for (int index = 0; index < stored.length() && index < limit; index++) {
                    Map sample = ProfileInstallerCodec.jsonToMap(stored.getJSONObject(index));
                    // JSON writes 52.0 as 52; the measurements go back to Dart as doubles.
                    for (Object key : sample.keySet()) {
                        if (!"sequence".equals(key) && !"capturedAtMillis".equals(key)) {
                            sample.put(key, ((Number) sample.get(key)).doubleValue());
                        }
                    }
                    samples.add(sample);
                }
                return MapBuilders.singletonMap(new KeyValue("samples", samples));
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /** Removes the samples up to and including throughSequence and returns how many went. */
    public int removeThrough(LocationContext locationContext, long throughSequence) {
        try {
            synchronized (LOCK) {
                AppStateStore store = store(locationContext);
                JSONObject queue = readQueue(store);
                if (queue == null) {
                    return 0;
                }
                JSONArray stored = queue.getJSONArray("samples");
                JSONArray kept = new JSONArray();
                int removed = 0;
                for (int index = 0; index < stored.length(); index++) {
                    JSONObject sample = stored.getJSONObject(index);
                    if (sample.getLong("sequence") <= throughSequence) {
                        removed++;
                    } else {
                        kept.put(sample);
                    }
                }
                if (removed > 0) {
                    store.writeBytes(queue.put("samples", kept).toString().getBytes(StandardCharsets.UTF_8));
                }
                return removed;
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
