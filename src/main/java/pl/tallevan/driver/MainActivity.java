/*
 * Flutter host activity that owns a DriverNativeBridge and passes it the platform callbacks it
 * cannot receive by itself: permission results and the camera activity result. Pending state lives
 * on the bridge: the photo result, capture and origin, plus the permission request code and
 * result. The permission and activity-result paths clear the fields they consume before answering,
 * so a repeated callback finds nothing to answer. The bridge is created when the engine is
 * configured and disposed with the activity, and callbacks that arrive while it is null are
 * ignored.
 */
package pl.tallevan.driver;

import android.Manifest;
import android.content.Intent;

import androidx.annotation.NonNull;

import unnamed.AppContext;
import unnamed.CaptureRef;
import unnamed.DriverNativeBridge;
import unnamed.EngineHandle;
import unnamed.LeaseSyncTask;
import unnamed.MethodResult;
import unnamed.PhotoResultHandler;
import unnamed.RequestException;

public final class MainActivity extends AppContext {
    public DriverNativeBridge cameraController;

    // The bridge answers the native channel of the engine that the Flutter host creates.
    @Override
    public void configureFlutterEngine(@NonNull EngineHandle engine) {
        super.configureFlutterEngine(engine);
        cameraController = new DriverNativeBridge(this, engine);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        DriverNativeBridge controller = cameraController;
        // Results that arrive before configureFlutterEngine or after onDestroy have no bridge to
        // go to and are dropped.
        if (controller == null) {
            return;
        }
        // With a photo pending, request code 7304 continues the capture: a denied camera
        // permission fails the pending photo, and otherwise the camera is launched now. Without a
        // pending photo, the same code falls through to the generic permission handling below.
        if (requestCode == 7304
                && controller.pendingPhotoResult != null) {
            if (!controller.hasPermission(Manifest.permission.CAMERA)) {
                controller.failPendingPhoto("CAMERA_PERMISSION_DENIED",
                        "Camera permission was not granted.");
                return;
            }
            try {
                controller.launchCamera();
            } catch (RequestException error) {
                // A RequestException keeps its own code and message, with fallback text when the
                // message is null; any other failure becomes CAMERA_UNAVAILABLE.
                controller.failPendingPhoto(error.code,
                        error.getMessage() == null ? "Camera unavailable." : error.getMessage());
            } catch (Exception error) {
                controller.failPendingPhoto("CAMERA_UNAVAILABLE", "The camera could not be opened.");
            }
            return;
        }
        if (requestCode == controller.pendingPermissionRequestCode) {
            final MethodResult result = controller.pendingPermissionResult;
            if (result != null) {
                // Cleared before replying, so the result is never answered twice, even if building
                // the state throws.
                controller.pendingPermissionResult = null;
                controller.pendingPermissionRequestCode = 0;
                try {
                    // The reply is the bridge's current permission snapshot, not the grantResults
                    // array.
                    result.success(controller.buildPermissionState());
                } catch (Exception error) {
                    result.error(null, "PERMISSION_STATE_UNAVAILABLE",
                            "Android permission state could not be read.");
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        DriverNativeBridge controller = cameraController;
        // Only request code 7305 is handled here; other codes are left to the base class.
        if (controller == null || requestCode != 7305) {
            return;
        }
        final MethodResult result = controller.pendingPhotoResult;
        final CaptureRef capture = controller.pendingCapture;
        // All three pending fields are cleared before any work, so a duplicate delivery sees no
        // capture and returns.
        controller.pendingPhotoResult = null;
        controller.pendingPhotoOrigin = null;
        controller.pendingCapture = null;
        if (capture == null) {
            if (result != null) {
                // Without a capture reference the photo cannot be found, so the waiting call gets
                // CAMERA_RESULT_LOST.
                result.error(null, "CAMERA_RESULT_LOST", "Recover saved photo drafts after reopening the application.");
            }
            return;
        }
        try {
            // URI grants for the capture are withdrawn once the camera returns, and a failure here
            // does not stop processing.
            controller.activity.revokeUriPermission(capture.uri, Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } catch (Exception ignored) {
        }
        PhotoResultHandler handler = new PhotoResultHandler(resultCode, controller, capture);
        if (result != null) {
            // With a waiting result, the handler runs through runOffMainThread. Without one, it
            // still runs on the bridge's executor, so the capture is processed even though nothing
            // awaits it.
            controller.runOffMainThread(result, handler);
        } else {
            controller.executor.execute(new LeaseSyncTask(3, handler));
        }
    }

    @Override
    public void onDestroy() {
        DriverNativeBridge controller = cameraController;
        if (controller != null) {
            controller.dispose();
        }
        // Cleared after dispose so that late callbacks hit the null checks above and return.
        cameraController = null;
        super.onDestroy();
    }
}
