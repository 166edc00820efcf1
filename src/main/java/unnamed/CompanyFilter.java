package unnamed;

import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;

import pl.tallevan.driver.DriverLocationService;

/**
 * One-argument functions chosen by kind. Kinds 0 and 1 are server-worker callbacks on (service,
 * holder) that act on the main thread while the holder's worker is current: 0 resets the local
 * collector with a reason, 1 stops the service with a failure code. Any other kind is the
 * company-state filter on (workspace scope, state) of AssignmentSync.collectCompanyStates.
 */
public final class CompanyFilter implements UnaryFunction {
    public final int kind;
    public final Object first;
    public final Object second;

    public CompanyFilter(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public Object invoke(Object value) {
        switch (this.kind) {
            case 0:
            case 1: {
                DriverLocationService service = (DriverLocationService) this.first;
                WorkerHolder holder = (WorkerHolder) this.second;
                service.handler.post(() -> {
                    if (holder.worker != service.serverWorker) {
                        return;
                    }
                    // updateStatus keeps the worker running; stopTracking ends the service.
                    if (this.kind == 0) {
                        service.updateStatus((String) value);
                    } else {
                        service.stopTracking((String) value);
                    }
                });
                return UnitResult.INSTANCE;
            }
            default: {
                // Keeps a company state of this workspace with a UUID assignment that is not the
                // server snapshot's current order.
                JSONObject entry = (JSONObject) value;
                JSONObject state = (JSONObject) this.second;
                JSONObject snapshot = state.optJSONObject("serverSnapshot");
                JSONObject order = snapshot != null ? snapshot.optJSONObject("order") : null;
                String assignmentId = entry.optString("assignmentId");
                return AssignmentSync.matchesCompanyOrigin(entry, (Map) this.first)
                        && AssignmentSync.uuidRegex.matches(assignmentId)
                        && !Objects.equals(assignmentId, order != null ? order.optString("assignmentId") : null);
            }
        }
    }
}
