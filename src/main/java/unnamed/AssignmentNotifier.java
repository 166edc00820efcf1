/*
 * Posts a localized system notification when a workspace payload carries a newly assigned,
 * still-active order for the current device scope. notifyNewAssignment first checks the request's
 * API origin, then extractAssignmentId checks the workspace origin, identity and order against the
 * request map and yields the assignment id or null. Ids already notified are kept in an encrypted
 * store together with a scope string built from the request, so an id is notified once while it
 * stays in that list, which is trimmed to the latest 128 entries. The text language comes from a
 * separate encrypted settings store, falling back to English on any failure.
 */
package unnamed;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Declares only static members.
 */
public abstract class AssignmentNotifier {
    /**
     * Accepts hyphen-separated groups of 8, 4, 4, 4 and 12 lowercase hex digits, so an id written
     * in uppercase fails.
     */
    public static final PatternMatcher UUID_PATTERN = new PatternMatcher("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}");

    /**
     * Returns quietly when there is no active order, notifications are off, the channel is
     * silenced, the app has no launch intent, or the id was already recorded; store and JSON
     * failures propagate.
     */
    public static void notifyNewAssignment(Context context, Map requestBody, JSONObject workspaceJson) throws IOException, JSONException, RequestException {
        // Throws NullPointerException at once on a null context.
        context.getClass();
        ErrorGuard.checkApiOrigin(context, requestBody.get("apiOrigin"));
        String language = null;
        // Null means nothing to notify; mismatched data throws instead of returning null.
        String assignmentId = extractAssignmentId(workspaceJson, requestBody);
        if (assignmentId != null) {
            Object systemService = context.getSystemService("notification");
            systemService.getClass();
            NotificationManager notificationManager = (NotificationManager) systemService;
            // When notifications are disabled the id is not recorded either, so the same
            // assignment can still notify once they are enabled.
            if (notificationManager.areNotificationsEnabled()) {
                // Re-creating an existing channel keeps the importance the user chose, so the next
                // check reads the user's current setting.
                notificationManager.createNotificationChannel(new NotificationChannel("tallevan_driver_assignments", "Lumora · new orders", 3));
                if (notificationManager.getNotificationChannel("tallevan_driver_assignments").getImportance() == 0) {
                    return;
                }
                // Tapping the notification opens this intent, so without one nothing is posted.
                Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                if (launchIntent == null) {
                    return;
                }
                AppStateStore encryptedFileStore = new AppStateStore(context, "driver_assignment_notices.v1.enc", "tallevan.driver.assignment-notices.v1", "assignment-notices-v1", 524288);
                byte[] stored = encryptedFileStore.readDecrypted();
                // A missing store file reads as null and starts an empty record.
                JSONObject notices = stored == null ? new JSONObject() : new JSONObject(new String(stored, StandardCharsets.UTF_8));
                // Rejects a malformed id before the stored record is changed.
                if (!UUID_PATTERN.matches(assignmentId)) {
                    ThrowHelper.throwIllegalArgument("Failed requirement.");
                    return;
                }
                // Joins, with '|', the values for the seven listed keys in this order; any change
                // in them, such as a new device epoch, gives a new scope and so an empty seen
                // list.
                String scope = ListJoiner.joinToString(Arrays.asList((Object[]) new String[]{"apiOrigin", "identityId", "installationId", "companyId", "membershipId", "workspaceEpoch", "deviceEpoch"}), "|", null, null, new MapValueTransform(0, requestBody), 30);
                // Previously seen ids only count when they were stored for the same scope.
                JSONArray seen = Objects.equals(notices.optString("scope"), scope) ? notices.optJSONArray("seen") : null;
                if (seen == null) {
                    seen = new JSONArray();
                }
                // Linear scan of stored ids; a match means this assignment was already notified.
                int length = seen.length();
                SteppedIntRange allIndices = SteppedIntRange.until(0, length);
                if (!((Object) allIndices instanceof Collection) || !((Collection) (Object) allIndices).isEmpty()) {
                    Iterator iterator = allIndices.iterator();
                    while (true) {
                        IndexIterator indexIterator = (IndexIterator) iterator;
                        if (!indexIterator.hasNext) {
                            break;
                        } else if (Objects.equals(seen.getString(indexIterator.nextInt()), assignmentId)) {
                            return;
                        }
                    }
                }
                // Keep the latest 127 ids and append the new one.
                SteppedIntRange keptIndices = SteppedIntRange.until(Math.max(0, seen.length() - 127), seen.length());
                ArrayList kept = new ArrayList(CollectionSizes.sizeHint(keptIndices));
                Iterator keptIterator = keptIndices.iterator();
                while (true) {
                    IndexIterator indexIterator = (IndexIterator) keptIterator;
                    if (!indexIterator.hasNext) {
                        break;
                    }
                    kept.add(seen.getString(indexIterator.nextInt()));
                }
                // Sized for the kept ids plus the new one.
                ArrayList updated = new ArrayList(kept.size() + 1);
                updated.addAll(kept);
                updated.add(assignmentId);
                // Replaces both fields, so an old scope's list is discarded rather than merged.
                notices.put("scope", scope).put("seen", new JSONArray((Collection) updated));
                String serialized = notices.toString();
                serialized.getClass();
                byte[] bytes = serialized.getBytes(StandardCharsets.UTF_8);
                bytes.getClass();
                // Saved before the notification is posted, so if posting fails the id still counts
                // as seen and is not retried.
                encryptedFileStore.writeBytes(bytes);
                // Any failure reading settings is swallowed; language stays null and the English
                // text is used.
                try {
                    byte[] settings = ContextCodec.appStateStore(context, "production").readDecrypted();
                    if (settings != null) {
                        // optString gives an empty string when the key is absent, which matches no
                        // case below.
                        language = new JSONObject(new String(settings, StandardCharsets.UTF_8)).optString("language");
                    }
                } catch (Exception ignored) {
                }
                KeyValue texts = new KeyValue("New order", "Open Lumora to review the current assignment.");
                if (language != null) {
                    // The hash code picks a candidate and equals confirms it, so another string
                    // with the same hash keeps the English text.
                    switch (language.hashCode()) {
                        case 3201:
                            if (language.equals("de")) {
                                texts = new KeyValue("Neuer Auftrag", "Lumora öffnen, um den aktuellen Auftrag anzusehen.");
                                break;
                            } else {
                                break;
                            }
                        case 3580:
                            if (language.equals("pl")) {
                                texts = new KeyValue("Nowe zlecenie", "Otwórz Lumora, aby sprawdzić bieżące zadanie.");
                                break;
                            } else {
                                break;
                            }
                        case 3651:
                            if (language.equals("ru")) {
                                texts = new KeyValue("Новый заказ", "Откройте Lumora, чтобы посмотреть текущее задание.");
                                break;
                            } else {
                                break;
                            }
                        case 3734:
                            if (language.equals("uk")) {
                                texts = new KeyValue("Нове замовлення", "Відкрийте Lumora, щоб переглянути поточне завдання.");
                                break;
                            } else {
                                break;
                            }
                    }
                }
                CharSequence title = (CharSequence) texts.key;
                CharSequence text = (CharSequence) texts.value;
                launchIntent.addFlags(536870912);
                // Uses the same number as the notification id below.
                PendingIntent activity = PendingIntent.getActivity(context, 8042, launchIntent, 201326592);
                Notification.Builder builder = new Notification.Builder(context, "tallevan_driver_assignments").setSmallIcon(android.R.drawable.ic_menu_agenda).setContentTitle(title).setContentText(text).setContentIntent(activity).setAutoCancel(true);
                builder.setVisibility(0);
                builder.setCategory("event");
                // A fixed id means each new assignment replaces the notification already shown
                // instead of adding another.
                notificationManager.notify(8042, builder.build());
            }
        }
    }

    /**
     * Despite its name, the second argument is the request map. Returns the id when every check
     * passes, null when there is no order or its state is inactive, and fails the requirement on
     * any mismatch or malformed id.
     */
    public static String extractAssignmentId(JSONObject workspaceJson, Map expectedOrigin) {
        try {
            JSONObject origin = workspaceJson.getJSONObject("workspace").getJSONObject("origin");
            // Every origin field must match the expected value; numbers compare by their long value.
            Iterator iterator = Arrays.asList((Object[]) new String[]{"companyId", "membershipId", "installationId", "workspaceEpoch", "deviceEpoch"}).iterator();
            while (iterator.hasNext()) {
                String key = (String) iterator.next();
                Object actual = origin.get(key);
                Object expected = expectedOrigin.get(key);
                boolean matches;
                // An Integer 5 in the workspace matches a Long 5 in the request, while a String
                // "5" against a Number 5 does not match.
                if ((actual instanceof Number) && (expected instanceof Number)) {
                    matches = ((Number) actual).longValue() == ((Number) expected).longValue();
                } else {
                    matches = Objects.equals(actual, expected);
                }
                if (!matches) {
                    ThrowHelper.throwIllegalArgument("Failed requirement.");
                    return null;
                }
            }
            // An identity mismatch fails the requirement, unlike a missing order, which only
            // returns null.
            if (Objects.equals(workspaceJson.getJSONObject("identity").getString("identityId"), expectedOrigin.get("identityId"))) {
                JSONObject order = workspaceJson.optJSONObject("order");
                if (order == null) {
                    return null;
                }
                // The order's ids are read with getString before being compared with the request
                // values.
                if (!(Objects.equals(order.getString("companyId"), expectedOrigin.get("companyId")) && Objects.equals(order.getString("membershipId"), expectedOrigin.get("membershipId")))) {
                    ThrowHelper.throwIllegalArgument("Failed requirement.");
                    return null;
                }
                // Orders in any other state return null without error.
                if (!DriverSupport.setOf(new String[]{"assigned", "enRoute", "arrived", "departed"}).contains(order.getString("state"))) {
                    return null;
                }
                String assignmentId = order.getString("assignmentId");
                assignmentId.getClass();
                if (UUID_PATTERN.matches(assignmentId)) {
                    return assignmentId;
                }
                ThrowHelper.throwIllegalArgument("Failed requirement.");
                return null;
            } else {
                ThrowHelper.throwIllegalArgument("Failed requirement.");
                return null;
            }
        } catch (Throwable thrown) {
            // Every error, including requirement failures and JSON exceptions, propagates as
            // thrown, with no wrapping.
            throw rethrowUnchecked(thrown);
        }
    }

    // Rethrows any throwable without declaring checked exceptions.
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast to a type parameter is unchecked, so the original throwable passes through and
        // the declared return type lets callers write throw.
        throw (T) thrown;
    }
}
