package unnamed;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * A validated tracking context: the workspace origin plus the tracking session, vehicle and
 * binding versions that a lease names. ContextCodec.parseLocationContext builds it. serialized is
 * the JSON form the service reads back, and id, the SHA-256 of that form, names the context, so
 * equal fields give the same id.
 */
public final class LocationContext {
    public static final List<String> KEYS = Arrays.asList("companyId", "membershipId", "installationId", "workspaceEpoch", "deviceEpoch", "trackingSessionId", "vehicleId", "vehicleBindingVersion", "appBindingVersion", "trackingPolicyVersion");
    public final String id;
    public final String serialized;
    private final LinkedHashMap values;

    public LocationContext(LinkedHashMap values) {
        try {
            this.values = values;
            this.serialized = new JSONObject(values).toString();
            this.id = ProfileInstallerCodec.sha256Hex(this.serialized.getBytes(StandardCharsets.UTF_8));
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /** The fields in KEYS order, as a new map. */
    public Map toMap() {
        return new LinkedHashMap(this.values);
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
