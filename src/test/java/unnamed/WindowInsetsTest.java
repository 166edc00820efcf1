package unnamed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.os.Looper;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.style.LocaleSpan;
import android.text.style.TtsSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.view.WindowManager;
import java.io.File;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Window insets, system UI, the Flutter view, semantics bounds, styled text and settings. */
@RunWith(RobolectricTestRunner.class)
public class WindowInsetsTest {
    @Test
    public void insetsReportVisibilityByTypeBits() {
        WindowInsets insets = new WindowInsets.Builder().setVisible(WindowInsets.Type.statusBars(), true)
                .setVisible(WindowInsets.Type.navigationBars(), false).setVisible(WindowInsets.Type.ime(), true).build();
        WindowInsetsCompat compat = WindowInsetsCompat.toWindowInsetsCompat(insets);
        assertTrue(compat.isVisible(1 | 8)); // status bars and IME
        // Mask 2 is navigation bars alone, which were set hidden above, so the check is false.
        assertFalse(compat.isVisible(2));
        Activity activity = Robolectric.setupActivity(Activity.class);
        // The provider's insets must wrap the same object that the window manager reports for the
        // activity's current metrics.
        assertEquals(activity.getSystemService(WindowManager.class).getCurrentWindowMetrics().getWindowInsets(),
                WindowInsetsProvider.INSTANCE.currentInsets(activity).impl.platformInsets);
    }

    @Test
    public void systemUiChangesReachDartAndBarsTurnLight() {
        PlatformChannelTest.Dart dart = new PlatformChannelTest.Dart();
        Activity activity = Robolectric.setupActivity(Activity.class);
        View decor = activity.getWindow().getDecorView();
        SystemUiVisibilityListener listener = new SystemUiVisibilityListener(new SystemUiController(dart.engine.executor), decor);
        // The fullscreen flag reaches Dart as systemUIChange [false], and a change back to no
        // flags gives [true], in that order.
        listener.onSystemUiVisibilityChange(View.SYSTEM_UI_FLAG_FULLSCREEN);
        listener.onSystemUiVisibilityChange(0);
        // The messages are read only after the main looper has run what was posted to it.
        shadowOf(Looper.getMainLooper()).idle();
        ChannelHolder hidden = ProfileInstallerCodec.CODE_0.decodeMethodCall(dart.messages.get(0));
        assertEquals("SystemChrome.systemUIChange [false]", hidden.method + " " + hidden.arguments);
        assertEquals("[true]", ProfileInstallerCodec.CODE_0.decodeMethodCall(dart.messages.get(1)).arguments.toString());

        WindowAppearanceController bars = new WindowAppearanceController(activity.getWindow());
        bars.setLightStatusBar(true);
        bars.setLightNavigationBar(true);
        bars.setLightStatusBar(false);
        assertEquals(16, bars.insetsController.getSystemBarsAppearance()); // light navigation bars only
        // The decor view's legacy flags follow the same state: of 16 (light navigation bar) and
        // 8192 (light status bar), only 16 stays set after the status bar turns dark again.
        assertEquals(16, decor.getSystemUiVisibility() & (16 | 8192));
    }

    @Test
    public void theFlutterViewWaitsToDrawAndResendsChangedSettings() throws Exception {
        PreDrawHolder holder = new PreDrawHolder();
        ChangeSource view = new ChangeSource(Robolectric.setupActivity(Activity.class));
        ViewTreeObserver observer = view.getViewTreeObserver();
        holder.preDrawListener = new PreDrawRemover(holder, view);
        observer.addOnPreDrawListener(holder.preDrawListener);
        assertTrue(observer.dispatchOnPreDraw()); // the draw is cancelled
        holder.readyToDraw = true;
        // Once ready, the listener lets the draw go on, unregisters itself and clears the holder's
        // reference.
        assertFalse(observer.dispatchOnPreDraw());
        assertNull(holder.preDrawListener);
        holder.readyToDraw = false;
        assertFalse(observer.dispatchOnPreDraw()); // removed: nothing holds the draw
        // Changed settings go to the attached engine only.
        PlatformChannelTest.Dart dart = new PlatformChannelTest.Dart();
        ContentChangeObserver settings = new ContentChangeObserver(view, null);
        // pendingChange is still null, so there is no engine and this change sends nothing.
        settings.onChange(false);
        view.pendingChange = dart.engine;
        settings.onChange(false);
        assertEquals(List.of("flutter/settings"), dart.channels);
        // The settings message is UTF-8 JSON, and under the test's default configuration the
        // brightness is light.
        assertEquals("light", new JSONObject(Utf8Codec.decode(dart.messages.get(0))).get("platformBrightness"));
    }

    @Test
    public void semanticsBoundsAndStyledText() {
        // Bounds are kept as minX, maxX, minY, maxY and start at zero, so the origin stays inside
        // them.
        double[] bounds = {0, 0, 0, 0};
        // w = 1 + x / 100: the point (100, 50) projects to (50, 25).
        new MatrixBounds(true, new double[]{1, 0, 0, 0.01, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1}, bounds).includePoint(100, 50);
        // Here the translation (10, 20) sits in elements 12 and 13 of the column-major matrix,
        // which moves (-20, 0) to (-10, 20), so only minX changes, to -10.
        new MatrixBounds(false, new double[]{1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 10, 20, 0, 1}, bounds).includePoint(-20, 0);
        assertArrayEquals(new double[]{-10, 50, 0, 25}, bounds, 1e-9);

        StyledText text = new StyledText();
        text.text = "call 112 now";
        text.spans = List.of(new Span(5, 8, Span.Type.SPELL_OUT), new LocaleSpanData(0, 4, "en-GB"));
        text.url = "https://example.org";
        text.language = "pl-PL";
        SpannableString spannable = text.buildSpannable();
        assertEquals(8, spannable.getSpanEnd(spannable.getSpans(0, 12, TtsSpan.class)[0]));
        // The en-GB span and the text's language give two LocaleSpans, and the URL spans all 12
        // characters.
        assertEquals(2, spannable.getSpans(0, 12, LocaleSpan.class).length);
        assertEquals(12, spannable.getSpanEnd(spannable.getSpans(0, 12, URLSpan.class)[0]));
        File library = text.getLibraryFile(RuntimeEnvironment.getApplication());
        // The engine library is looked up as libflutter.so in a folder named app_lib.
        assertEquals("app_lib/libflutter.so", library.getParentFile().getName() + "/" + library.getName());
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Settings.Secure.putInt(resolver, "accessibility_display_inversion_enabled", 1);
        // The probe reads the secure inversion flag, set to 1 here, as enabled.
        assertTrue(new DisplayInversionProbe(new io.flutter.view.b(resolver)).isEnabled());
    }
}
