/*
 * Exercises the camera flow. takePhoto sends a capture request with an output URI, the test
 * answers it through device.camera with valid bytes, none or invalid bytes, and then checks the
 * reply and the photo drafts. Recovery is tested by writing bytes to the request's output URI
 * before any result arrives, so that reading the drafts imports them. readImage runs
 * DocumentLedger.readImageSize on hand-built byte sequences and tells refusals by the JPEG marker
 * walk apart from those of the later bounds read. The last test opens capture files through the
 * content provider with a range of URIs and modes.
 */
package pl.tallevan.driver;

import static device.Device.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.Manifest;
import android.content.ContentResolver;
import android.net.Uri;
import android.provider.MediaStore;
import device.Device;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import unnamed.DocumentLedger;
import unnamed.ProfileInstallerCodec;
import unnamed.RequestException;

/** Jobs 7 and 8: takePhoto (camera app, DriverFileProvider), listPhotoDrafts / readPhotoDrafts. */
@RunWith(RobolectricTestRunner.class)
public class PhotoTest {
    /**
     * The expected origin is compared as text with the reply's, so key order and value types must
     * match what the device echoes back.
     */
    static Map<String, Object> origin(String assignmentId) {
        return map("assignmentId", assignmentId, "companyId", "co-1", "membershipId", "mem-1", "installationId", "inst-1",
                "workspaceEpoch", 1, "deviceEpoch", 2L);
    }

    /**
     * A blank RGB image of the given size written as JPEG by ImageIO, so the width and height in
     * the photo metadata can be checked.
     */
    static byte[] jpeg(int width, int height) throws Exception {
        var out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }

    /** takePhoto up to the camera app, granting the permission if asked. */
    static Device.Reply takePhoto(Device device, Map<String, Object> origin) {
        var reply = device.call("takePhoto", map("origin", origin));
        // A null cameraRequest means takePhoto stopped at the permission dialog; granting CAMERA
        // then sends the camera request.
        if (device.cameraRequest == null) {
            device.answerPermissions(true, Manifest.permission.CAMERA);
        }
        // The reply must still be pending until the camera answers.
        assertNull(reply.status);
        return reply;
    }

    @Test
    public void takePhotoImportsTheOriginalAndACancelRepliesNull() throws Exception {
        Device device = Device.launch();
        byte[] photo = jpeg(40, 30);
        Device.Reply reply = takePhoto(device, origin("asg-1"));
        // A second takePhoto while the camera is open is refused with CAMERA_BUSY.
        assertEquals("CAMERA_BUSY", device.call("takePhoto", map("origin", origin("asg-1"))).code);
        device.camera(photo);
        Map<?, ?> meta = (Map<?, ?>) reply.value;
        // Joins all the metadata into one string so a failure shows every field at once: the byte
        // count, the SHA-256 hex of the bytes, the 40x30 size, the ready state and the origin.
        assertEquals(photo.length + " " + ProfileInstallerCodec.sha256Hex(photo) + " 40 30 ready " + origin("asg-1"),
                meta.get("byteCount") + " " + meta.get("sha256") + " " + meta.get("width") + " " + meta.get("height")
                        + " " + meta.get("state") + " " + meta.get("origin"));
        // The temporary original is gone once the blob is verified.
        assertEquals(0, capturesDir(device).listFiles().length);

        Device.Reply cancelled = takePhoto(device, origin("asg-1"));
        // camera(null) is a cancelled capture: the reply succeeds with a null value, and no new
        // draft appears.
        device.camera(null);
        assertEquals("ok", cancelled.status);
        assertNull(cancelled.value);
        // Only the first photo is listed, and its entry equals the metadata its reply returned.
        List<?> drafts = drafts(device, "listPhotoDrafts", "asg-1");
        assertEquals(1, drafts.size());
        assertEquals(meta, drafts.get(0));
    }

    @Test
    public void aDeniedCameraFailsThePhoto() {
        Device device = Device.launch();
        Device.Reply denied = device.call("takePhoto", map("origin", origin("asg-1")));
        device.answerPermissions(false);
        assertEquals("CAMERA_PERMISSION_DENIED", denied.code);
    }

    static List<?> drafts(Device device, String method, String assignmentId) {
        return (List<?>) device.call(method, map("origin", origin(assignmentId))).value;
    }

    static File capturesDir(Device device) {
        // Pending camera originals sit in the directory holding
        // ProfileInstallerCodec.getPendingCaptureFile for the activity.
        return ProfileInstallerCodec.getPendingCaptureFile(device.activity);
    }

    @Test
    public void draftsRecoverLostResultsAndKeepInvalidOriginals() throws Exception {
        Device device = Device.launch();
        // The camera saved the photo but the result is not in yet: the scan imports it.
        Device.Reply lost = takePhoto(device, origin("asg-1"));
        // Writes the JPEG to the URI the camera was told to save to, without any camera result
        // coming back.
        Uri output = device.cameraRequest.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream stream = device.activity.getContentResolver().openOutputStream(output)) {
            stream.write(jpeg(8, 6));
        }
        // readPhotoDrafts imports the written original, so the draft is already ready.
        List<?> drafts = drafts(device, "readPhotoDrafts", "asg-1");
        assertEquals("ready", ((Map<?, ?>) drafts.get(0)).get("state"));
        // Another origin sees none of them.
        assertEquals(0, drafts(device, "listPhotoDrafts", "asg-2").size());
        // A late close keeps the imported draft.
        device.camera(null);
        assertEquals("ok", lost.status);

        // Not a JPEG: PHOTO_INVALID, and the original stays for recovery.
        Device.Reply invalid = takePhoto(device, origin("asg-1"));
        // Ten bytes that are not a JPEG: the reply fails, and the draft list gains a second entry
        // in recovery_required.
        device.camera("not a jpeg".getBytes());
        assertEquals("PHOTO_INVALID", invalid.code);
        Map<?, ?> kept = (Map<?, ?>) drafts(device, "listPhotoDrafts", "asg-1").get(1);
        assertEquals("recovery_required", kept.get("state"));
        assertEquals("PHOTO_INVALID", kept.get("error"));
        // The original stays in the captures directory as captureId plus ".jpg", with all 10
        // bytes.
        assertEquals(10, new File(capturesDir(device), kept.get("captureId") + ".jpg").length());
    }

    /** "walk" when the marker walk refuses the bytes, "bounds" when only the bounds read does. */
    static String readImage(int... bytes) throws Exception {
        // Takes ints so values such as 0xff need no casts; each one is narrowed to a byte.
        byte[] data = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            data[i] = (byte) bytes[i];
        }
        File file = File.createTempFile("photo", ".jpg");
        Files.write(file.toPath(), data);
        try {
            DocumentLedger.readImageSize(file);
            return "ok";
        } catch (RequestException error) {
            assertEquals("PHOTO_INVALID", error.code);
            // A PHOTO_INVALID whose message mentions a complete JPEG comes from the walk; any
            // other PHOTO_INVALID message is counted as the bounds read.
            return error.getMessage().contains("complete JPEG") ? "walk" : "bounds";
        } catch (RuntimeException bounds) {
            return "bounds"; // Robolectric's BitmapFactory throws where Android returns no bounds
        } finally {
            file.delete();
        }
    }

    @Test
    public void theMarkerWalkNeedsACompleteJpeg() throws Exception {
        // Segments, stuffed bytes and restart markers in the scan pass the walk.
        assertEquals("bounds", readImage(0xff, 0xd8, 0xff, 0xe0, 0, 4, 1, 2, 0xff, 0xda, 0, 2, 5, 0xff, 0, 6,
                0xff, 0xd0, 7, 0xff, 0xff, 0xd9));
        // Bytes after the end marker do not fail the walk.
        assertEquals("bounds", readImage(0xff, 0xd8, 0xff, 0xd9, 0x12));
        assertEquals("walk", readImage(0xff, 0xd9));                              // no start of image
        assertEquals("walk", readImage(0xff, 0xd8, 0xff, 0xe0, 0, 4, 1));          // cut short
        assertEquals("walk", readImage(0xff, 0xd8, 0xff, 0xe0, 0, 1, 0xff, 0xd9)); // length below 2
        assertEquals("walk", readImage(0xff, 0xd8, 0xff, 0xd8, 0xff, 0xd9));       // a second start
        assertEquals("walk", readImage(0xff, 0xd8, 0x00, 0xff, 0xd9));             // no marker
        // Scan data that ends on a restart marker with no end marker fails the walk.
        assertEquals("walk", readImage(0xff, 0xd8, 0xff, 0xda, 0, 2, 5, 0xff, 0xd0));
    }

    @Test
    public void theProviderServesOnlyCaptureFilesInItsModes() throws Exception {
        Device device = Device.launch();
        ContentResolver resolver = device.activity.getContentResolver();
        File dir = capturesDir(device);
        dir.mkdirs();
        String name = "0a1b2c3d-0000-4000-8000-00000000abcd.jpg";
        Files.write(new File(dir, name).toPath(), new byte[]{1, 2});
        // The uppercase copy exists on disk, so its refusal below comes from the name check and
        // not from a missing file.
        Files.write(new File(dir, name.toUpperCase()).toPath(), new byte[]{1, 2});
        String base = "content://pl.tallevan.driver.driver.files/captures/";
        // Read mode on the exact lowercase name under captures/ is the one open that succeeds.
        resolver.openFileDescriptor(Uri.parse(base + name), "r").close();
        // Refused cases: "wa" mode, the uppercase name, a well-formed name with no file, a nested
        // path, and a path outside captures/. Each must throw FileNotFoundException.
        for (String[] refused : new String[][]{{base + name, "wa"}, {base + name.toUpperCase(), "r"},
                {base + "0a1b2c3d-0000-4000-8000-00000000abce.jpg", "r"}, {base + "x/" + name, "r"},
                {"content://pl.tallevan.driver.driver.files/other/" + name, "r"}}) {
            try {
                resolver.openFileDescriptor(Uri.parse(refused[0]), refused[1]).close();
                fail(refused[0] + " " + refused[1]);
            } catch (FileNotFoundException expected) {
            }
        }
    }
}
