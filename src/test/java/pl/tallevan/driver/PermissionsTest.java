/*
 * Checks the device's permission requests, settings-screen openers and the tracking response to
 * visibility, on an activity launched under Robolectric. Grants, rationale flags, intent filters
 * and notification channels are changed directly through Robolectric shadows. Each call's effect
 * is read back through permissionState or through the last intent action the device recorded as
 * started. A dialog is answered with answerPermissions, which completes the pending reply of the
 * call that opened it. Each test launches its own device through launch, so quit can close it.
 */
package pl.tallevan.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import device.Device;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Jobs 2, 3 and 4: permission requests answered through onRequestPermissionsResult, the system
 * settings screens, and the pause of tracking when the app leaves the foreground.
 */
@RunWith(RobolectricTestRunner.class)
public class PermissionsTest {
    static final String FINE = "android.permission.ACCESS_FINE_LOCATION";
    static final String COARSE = "android.permission.ACCESS_COARSE_LOCATION";
    static final String BACKGROUND = "android.permission.ACCESS_BACKGROUND_LOCATION";
    static final String NOTIFY = "android.permission.POST_NOTIFICATIONS";
    /**
     * Settings activity whose intent filters the notification test clears and replaces, and
     * finally removes, to change which screens resolve.
     */
    static final ComponentName SETTINGS = new ComponentName("com.android.settings", "com.android.settings.Settings");

    Device device;

    @After
    public void quit() {
        // Clears the activity from the shared foreground set for the next test.
        if (this.device != null) {
            this.device.quit();
        }
    }

    /**
     * Kept in the field so quit closes whatever device the test opened.
     */
    Device launch() {
        this.device = Device.launch();
        return this.device;
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * permissionState is read without await, so its reply value is expected to be filled at once.
     */
    static Map<?, ?> state(Device d) {
        return (Map<?, ?>) d.call("permissionState", null).value;
    }

    static Map<?, ?> tracking(Device d) {
        return (Map<?, ?>) state(d).get("tracking");
    }

    /** The last screen the app opened, by its action. */
    static String lastStarted(Device d) {
        // started lists intent actions in the order they were launched, so the last entry is the
        // most recent screen; an empty list would throw.
        return d.started.get(d.started.size() - 1);
    }

    /**
     * Builds a startTracking request with five string ids set to key + "-1" and five version
     * numbers set to 1. The lease ends 600_000 ms (ten minutes) after serverNowMillis:
     * 1_000_600_000 - 1_000_000_000.
     */
    static Map<String, Object> trackingArguments() {
        Map<String, Object> context = new LinkedHashMap<>();
        for (String key : Arrays.asList("companyId", "membershipId", "installationId", "trackingSessionId", "vehicleId")) {
            context.put(key, key + "-1");
        }
        for (String key : Arrays.asList("workspaceEpoch", "deviceEpoch", "vehicleBindingVersion", "appBindingVersion", "trackingPolicyVersion")) {
            context.put(key, 1);
        }
        Map<String, Object> arguments = new LinkedHashMap<>();
        arguments.put("context", context);
        arguments.put("leaseEndsAtMillis", 1_000_600_000L);
        arguments.put("serverNowMillis", 1_000_000_000L);
        return arguments;
    }

    @Test
    public void requestsPermissionsOneDialogAtATime() {
        Device d = launch();
        assertEquals("denied", state(d).get("location"));
        Device.Reply location = d.call("requestLocation", null);
        // A null status means the reply is still pending while the dialog is up.
        assertNull(location.status);
        Device.Reply second = d.call("requestNotifications", null);
        // A second request while a dialog is open is refused at once with a busy code, not queued.
        assertEquals("PERMISSION_REQUEST_BUSY", second.code);
        // Granting both fine and coarse completes the pending location reply as precise.
        d.answerPermissions(true, FINE, COARSE);
        assertEquals("precise", ((Map<?, ?>) location.value).get("location"));
        // The answered dialog frees the way for the next one.
        Device.Reply notifications = d.call("requestNotifications", null);
        assertNull(notifications.status);
        d.answerPermissions(true, NOTIFY);
        assertEquals(true, ((Map<?, ?>) notifications.value).get("notifications"));
        // With a foreground grant, background location is granted on the app details screen.
        Map<?, ?> opened = (Map<?, ?>) d.call("openBackgroundSettings", null).value;
        assertEquals(true, opened.get("opened"));
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", lastStarted(d));
        // Once granted, no screen opens: the state comes back.
        shadowOf(app()).grantPermissions(BACKGROUND);
        assertEquals(true, ((Map<?, ?>) d.call("openBackgroundSettings", null).value).get("backgroundLocation"));
        // Fine location held: no dialog, the state at once.
        assertEquals("precise", ((Map<?, ?>) d.call("requestLocation", null).value).get("location"));
    }

    @Test
    public void openBackgroundSettingsNeedsAForegroundGrant() {
        Device d = launch();
        // With no location grant the background screen is refused; a coarse grant alone is enough
        // to open it.
        assertEquals("FOREGROUND_LOCATION_REQUIRED", d.call("openBackgroundSettings", null).code);
        shadowOf(app()).grantPermissions(COARSE);
        assertEquals(true, ((Map<?, ?>) d.call("openBackgroundSettings", null).value).get("opened"));
    }

    @Test
    public void settingsRequiredOnceAskedWithoutRationale() {
        Device d = launch();
        assertEquals(false, state(d).get("locationSettingsRequired"));
        assertEquals(false, state(d).get("notificationSettingsRequired"));
        // Both requests are denied while the shadow reports no rationale, and the state then
        // reports settings as required for both.
        d.call("requestLocation", null);
        d.answerPermissions(false);
        d.call("requestNotifications", null);
        d.answerPermissions(false);
        Map<?, ?> denied = state(d);
        assertEquals(true, denied.get("locationSettingsRequired"));
        assertEquals(true, denied.get("notificationSettingsRequired"));
        // While Android still offers a rationale, the dialog can be asked again.
        shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(FINE, true);
        shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(NOTIFY, true);
        Map<?, ?> rationale = state(d);
        assertEquals(false, rationale.get("locationSettingsRequired"));
        assertEquals(false, rationale.get("notificationSettingsRequired"));
        // Coarse alone still needs the settings for precise location.
        shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(FINE, false);
        shadowOf(app()).grantPermissions(COARSE);
        assertEquals("approximate", state(d).get("location"));
        assertEquals(true, state(d).get("locationSettingsRequired"));
        // A blocked tracking channel always needs the settings.
        shadowOf(app()).grantPermissions(NOTIFY);
        // Granted notifications with the channel still enabled clear the flag; blocking the
        // channel then sets it again.
        assertEquals(false, state(d).get("notificationSettingsRequired"));
        blockTrackingChannel();
        assertEquals(true, state(d).get("notificationSettingsRequired"));
        assertEquals(false, state(d).get("notificationChannelEnabled"));
    }

    static void blockTrackingChannel() {
        // Registers the tracking notification channel id with IMPORTANCE_NONE, which the device
        // reports as a disabled channel.
        NotificationManager manager = (NotificationManager) app().getSystemService("notification");
        manager.createNotificationChannel(new NotificationChannel("tallevan_driver_location", "GPS", NotificationManager.IMPORTANCE_NONE));
    }

    @Test
    public void opensTheSystemSettingsScreens() {
        Device d = launch();
        assertEquals(true, d.call("locationEnabled", null).value);
        // setLocationEnabled switches the system location setting that the locationEnabled call
        // reads.
        d.setLocationEnabled(false);
        assertEquals(false, d.call("locationEnabled", null).value);
        assertEquals(true, ((Map<?, ?>) d.call("openLocationSettings", null).value).get("opened"));
        assertEquals("android.settings.LOCATION_SOURCE_SETTINGS", lastStarted(d));
        assertEquals(true, ((Map<?, ?>) d.call("openAppSettings", null).value).get("opened"));
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", lastStarted(d));
    }

    @Test
    public void notificationSettingsOpenTheChannelPageOnlyForABlockedChannel() {
        Device d = launch();
        blockTrackingChannel();
        // Notifications not allowed: the app's notification page, even with the channel off.
        d.call("openNotificationSettings", null);
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", lastStarted(d));
        // Once notifications are granted, the blocked channel gets its own channel settings page.
        shadowOf(app()).grantPermissions(NOTIFY);
        d.call("openNotificationSettings", null);
        assertEquals("android.settings.CHANNEL_NOTIFICATION_SETTINGS", lastStarted(d));
        // No notification screen: the app details screen instead.
        ShadowPackageManager packages = shadowOf(app().getPackageManager());
        // Clears the Settings activity's filters and adds only APPLICATION_DETAILS_SETTINGS, with
        // the default category and package scheme that an app-details intent needs to resolve.
        // This leaves the app details page as the only resolvable notification fallback.
        packages.clearIntentFilterForActivity(SETTINGS);
        IntentFilter details = new IntentFilter("android.settings.APPLICATION_DETAILS_SETTINGS");
        details.addCategory(Intent.CATEGORY_DEFAULT);
        details.addDataScheme("package");
        packages.addIntentFilterForActivity(SETTINGS, details);
        assertEquals(true, ((Map<?, ?>) d.call("openNotificationSettings", null).value).get("opened"));
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", lastStarted(d));
        // No settings app at all.
        packages.removeActivity(SETTINGS);
        // Every settings opener reports SETTINGS_UNAVAILABLE once no activity resolves.
        for (String method : Arrays.asList("openNotificationSettings", "openAppSettings", "openLocationSettings")) {
            assertEquals(method, "SETTINGS_UNAVAILABLE", d.call(method, null).code);
        }
    }

    @Test
    public void backgroundPausesTrackingWithoutBackgroundPermission() {
        Device d = launch();
        shadowOf(app()).grantPermissions(FINE, COARSE);
        // startTracking answers "starting", while permissionState already shows the tracker
        // running.
        assertEquals("starting", ((Map<?, ?>) d.call("startTracking", trackingArguments()).value).get("status"));
        assertEquals("running", tracking(d).get("state"));
        // Without the background grant, leaving the foreground pauses tracking and stops the
        // location service, so d.service becomes null.
        d.background();
        Map<?, ?> paused = state(d);
        assertEquals(false, paused.get("appVisible"));
        assertEquals("foreground_paused", ((Map<?, ?>) paused.get("tracking")).get("state"));
        assertNull(d.service);
        // Visible-only calls refuse while hidden.
        for (String method : Arrays.asList("requestNotifications", "openLocationSettings", "openAppSettings", "openNotificationSettings", "openBackgroundSettings")) {
            assertEquals(method, "APP_NOT_VISIBLE", d.call(method, null).code);
        }
        // startTracking is refused too while the app is hidden.
        assertEquals("APP_NOT_VISIBLE", d.call("startTracking", trackingArguments()).code);
        // Coming back to the foreground does not resume tracking; the paused state stays.
        d.foreground();
        assertEquals(true, state(d).get("appVisible"));
        assertEquals("foreground_paused", tracking(d).get("state"));
    }

    @Test
    public void trackingGoesOnInTheBackgroundWithBackgroundPermission() {
        Device d = launch();
        // All four grants, background location included, let tracking keep running after
        // background().
        shadowOf(app()).grantPermissions(FINE, COARSE, BACKGROUND, NOTIFY);
        d.call("startTracking", trackingArguments());
        assertEquals("running", tracking(d).get("state"));
        d.background();
        Map<?, ?> hidden = state(d);
        assertEquals(false, hidden.get("appVisible"));
        assertEquals("running", ((Map<?, ?>) hidden.get("tracking")).get("state"));
        // Stops the service so it does not run on into the next test.
        d.call("stopTracking", null);
    }
}
