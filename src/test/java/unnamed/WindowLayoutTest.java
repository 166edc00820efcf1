package unnamed;

import static org.junit.Assert.*;

import android.app.Activity;
import android.graphics.Rect;
import androidx.window.sidecar.SidecarDisplayFeature;
import device.WindowLayoutDevice;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 17, AndroidX window: layouts per context over the device's extensions, and the sidecar. */
@RunWith(RobolectricTestRunner.class)
public class WindowLayoutTest {
    @Test
    public void eachContextHasOneSessionThatFollowsTheDevice() {
        WindowLayoutDevice device = new WindowLayoutDevice();
        WindowLayoutTracker tracker = new WindowLayoutTracker(device, new ConsumerAdapter(getClass().getClassLoader()));
        Activity first = Robolectric.buildActivity(Activity.class).setup().get();
        Activity second = Robolectric.buildActivity(Activity.class).setup().get();
        List<Object> a = new ArrayList<>(), b = new ArrayList<>(), other = new ArrayList<>(), app = new ArrayList<>(), late = new ArrayList<>();
        LayoutListener la = a::add, lb = b::add, lLate = late::add;
        tracker.addListener(first, Runnable::run, la);
        tracker.addListener(first, Runnable::run, lb);
        tracker.addListener(second, Runnable::run, other::add);
        tracker.addListener(first.getApplicationContext(), Runnable::run, app::add);
        // The device's layout on joining (b's from the session); an empty one for a non-activity.
        DisplayFeaturesInfo none = new DisplayFeaturesInfo(List.of());
        assertEquals(List.of(List.of(none), List.of(none), List.of(none)), List.of(a, b, app));

        Rect fold = new Rect(0, 1000, 1080, 1000);
        device.report(first, List.of(fold));
        DisplayFeaturesInfo folded = new DisplayFeaturesInfo(List.of(fold));
        // Once each: the two listeners share one registration; the other activity hears nothing.
        assertEquals(List.of(List.of(none, folded), List.of(none, folded), List.of(none)), List.of(a, b, other));
        tracker.addListener(first, Runnable::run, lLate);
        assertEquals(List.of(folded), late);

        // The session and its registration go when its last listener leaves.
        tracker.removeListener(la);
        tracker.removeListener(lLate);
        device.report(first, List.of());
        tracker.removeListener(lb);
        device.report(first, List.of(fold));
        assertEquals(List.of(2, 3), List.of(a.size(), b.size()));
        assertEquals(List.of(2, 1), List.of(tracker.sessionsByContext.size(), tracker.registrations.size()));
    }

    @Test
    public void sidecarOfTheApplicationAndFoldFilter() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertSame(SidecarSupport.sidecarFor(activity), SidecarSupport.sidecarFor(activity.getApplication()));

        // Hinges and folds without area give true; a fold with area false.
        assertEquals(List.of(true, true, true, false), List.of(filter(2, new Rect(0, 990, 1080, 1010)),
                filter(1, new Rect(540, 0, 540, 2000)), filter(1, new Rect(0, 1000, 1080, 1000)), filter(1, new Rect(0, 990, 1080, 1010))));
    }

    static Object filter(int type, Rect rect) {
        SidecarDisplayFeature feature = new SidecarDisplayFeature();
        feature.setType(type);
        feature.setRect(rect);
        return DisplayFeatureFilter.INSTANCE.invoke(feature);
    }
}
