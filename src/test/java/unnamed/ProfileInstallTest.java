/*
 * Checks the startup pieces under Robolectric: the delayed profile install, the logging
 * diagnostics and the process lifecycle's pause and stop. Results are read back from the
 * ProfileInstaller log tag through logs(), which joins each entry's priority, message and any
 * exception message. The install test advances the main looper's clock to release the delayed
 * first phase, then waits in real time for the worker thread's log. The lifecycle test sets the
 * owner's counters and flags by hand and runs the delayed task to see which event it dispatches.
 */
package unnamed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import androidx.profileinstaller.ProfileInstaller;
import androidx.profileinstaller.ProfileInstallerInitializer;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Job 17, AndroidX startup pieces: the profile install and the process lifecycle. */
@RunWith(RobolectricTestRunner.class)
public class ProfileInstallTest {
    final Application app = RuntimeEnvironment.getApplication();

    static List<String> logs() {
        List<String> found = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ProfileInstaller")) {
            // item.type is the log priority, so an entry reads as that number followed by the
            // message.
            found.add(item.type + " " + item.msg + (item.throwable != null ? " " + item.throwable.getMessage() : ""));
        }
        return found;
    }

    @Test
    public void phasesWaitOnTheMainThreadThenWriteOnTheirOwn() throws Exception {
        new ProfileInstallWorker(new ProfileInstallerInitializer(), app).run();
        // Just under five seconds of main-looper time releases nothing, and the short real sleep
        // gives any stray worker time to log.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4999));
        Thread.sleep(200);
        assertEquals(List.of(), logs());
        // After 5 to 6 seconds phase 1 hands phase 2 to a worker thread, which writes the profile
        // and reports to the silent diagnostics.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1001));
        // Polls up to 200 times at 50 ms, ten seconds in all, for the worker's first log.
        for (int i = 0; i < 200 && logs().isEmpty(); i++) {
            Thread.sleep(50);
        }
        // The extra wait lets any further entries arrive, so the equality below also proves there
        // is only one.
        Thread.sleep(200);
        assertEquals(List.of("3 Installing profile for " + app.getPackageName()), logs());
    }

    @Test
    public void loggingDiagnosticsNameTheResultCode() {
        ProfileInstallerCodec logging = new ProfileInstallerCodec(0);
        List<Integer> codes = new ArrayList<>();
        ProfileInstaller.writeProfile(app, Runnable::run, new ProfileInstaller.DiagnosticsCallback() {
            @Override
            public void onDiagnosticReceived(int code, Object data) {
                logging.onReady();
            }

            @Override
            public void onResultReceived(int code, Object data) {
                codes.add(code);
                logging.onStatus(code, data);
            }
        });
        // A direct call with an exception appends the exception's message after the result name.
        logging.onStatus(ProfileInstaller.RESULT_IO_EXCEPTION, new IOException("disk full"));
        // This device (API 35) is newer than the profile formats the library writes.
        assertEquals(List.of(ProfileInstaller.RESULT_UNSUPPORTED_ART_VERSION), codes);
        // Entry 0 is left unchecked; the next two name the result codes.
        assertEquals(List.of("3 RESULT_UNSUPPORTED_ART_VERSION", "6 RESULT_IO_EXCEPTION disk full"), logs().subList(1, 3));
    }

    @Test
    public void processLifecyclePausesThenStopsWhenActivitiesAreGone() {
        ProcessLifecycleOwner owner = new ProcessLifecycleOwner();
        // Counters of 1 stand for an activity that is started and resumed.
        owner.startedCounter = owner.resumedCounter = 1;
        owner.pauseSent = owner.stopSent = false;
        LeaseSyncTask delayed = new LeaseSyncTask(5, owner);
        delayed.run();
        // While an activity is still resumed, the task dispatches nothing.
        assertNull(owner.registry.current);
        owner.resumedCounter = 0;
        delayed.run();
        // With none resumed, the task sends only ON_PAUSE and marks the pause as sent.
        assertSame(LifecycleEvent.ON_PAUSE, owner.registry.current);
        assertEquals(List.of(true, false), List.of(owner.pauseSent, owner.stopSent));
        owner.startedCounter = 0;
        delayed.run();
        // Once nothing is started either, the same task sends ON_STOP.
        assertSame(LifecycleEvent.ON_STOP, owner.registry.current);
        assertEquals(List.of(true, true), List.of(owner.pauseSent, owner.stopSent));
    }
}
