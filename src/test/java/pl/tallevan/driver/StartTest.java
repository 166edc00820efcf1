package pl.tallevan.driver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import device.Device;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 1: MainActivity starts as the Flutter host and answers the Dart side on its channel. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /** A call as the Dart side's standard codec writes it: the method name, then null arguments. */
    static ByteBuffer call(String method) {
        byte[] name = method.getBytes(StandardCharsets.UTF_8);
        ByteBuffer message = ByteBuffer.allocateDirect(name.length + 3);
        message.put((byte) 7).put((byte) name.length).put(name).put((byte) 0);
        message.flip();
        return message;
    }

    static byte[] bytes(ByteBuffer buffer) {
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        return bytes;
    }

    @Test
    public void answersCallsOnItsChannelUntilDestroyed() {
        Device device = Device.launch();
        // readAppState on a fresh start: a success envelope holding null.
        assertArrayEquals(new byte[]{0, 0}, bytes(device.sendRaw(call("readAppState"))));
        // An unknown method: the empty reply that means not implemented.
        assertEquals(0, device.sendRaw(call("noSuchMethod")).remaining());
        // A reply still owed when the activity goes away is answered with ACTIVITY_DESTROYED.
        Device.Reply owed = device.call("requestLocation", null);
        assertNull(owed.status);
        device.quit();
        assertEquals("ACTIVITY_DESTROYED", owed.code);
    }
}
