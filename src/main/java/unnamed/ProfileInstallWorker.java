/*
 * Runs a three-phase chain that writes a profile through androidx ProfileInstaller away from app
 * startup. Phase 0 posts phase 1 to the main looper after a delay of 5000 to 5999 ms. Phase 1
 * hands phase 2 to a new single-thread executor, and phase 2 calls ProfileInstaller.writeProfile
 * with ContextCodec.defaultDiagnostics. Each phase creates a new worker carrying the same context.
 */
package unnamed;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.profileinstaller.ProfileInstaller;
import androidx.profileinstaller.ProfileInstallerInitializer;

import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class ProfileInstallWorker implements Runnable {

    public final int phase;
    public final Context context;

    /**
     * Starts at phase 0; the initializer is not stored.
     */
    public ProfileInstallWorker(ProfileInstallerInitializer initializer, Context context) {
        this.phase = 0;
        this.context = context;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int i = this.phase;
        Context context = this.context;
        switch (i) {
            case 0:
                // Schedule the next phase on the main thread after a randomized delay
                if (Build.VERSION.SDK_INT >= 28) {
                    // From API 28 an asynchronous handler is used, so its messages are not held
                    // back by synchronization barriers on the main looper.
                    Handler mainHandler = Handler.createAsync(Looper.getMainLooper());
                    // nextInt(1000) yields 0 to 999, so the delay is 5000 to 5999 ms.
                    int jitter = new Random().nextInt(Math.max(1000, 1));
                    mainHandler.postDelayed(new ProfileInstallWorker(context, 1), jitter + 5000);
                    return;
                }
                Handler mainHandler = new Handler(Looper.getMainLooper());
                int jitter = new Random().nextInt(Math.max(1000, 1));
                mainHandler.postDelayed(new ProfileInstallWorker(context, 1), jitter + 5000);
                return;
            case 1:
                // With core size 0 and keep-alive 0, the executor starts one thread for the task,
                // and that thread ends once the queue is empty.
                new ThreadPoolExecutor(0, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue()).execute(new ProfileInstallWorker(context, 2));
                return;
            default:
                // Runnable::run runs the installer's callbacks directly on this background thread.
                ProfileInstaller.writeProfile(context, Runnable::run, ContextCodec.defaultDiagnostics);
                return;
        }
    }

    public ProfileInstallWorker(Context context, int i) {
        this.phase = i;
        this.context = context;
    }
}
