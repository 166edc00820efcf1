/*
 * Checks key-event dispatch and pointer encoding on Robolectric events. A KeyEventDispatch waits
 * for a set number of responder callbacks and hands the event to its fallback only when each one
 * reports it unhandled. The pointer test builds single-pointer MotionEvents and encodes each with
 * PointerEventEncoder into one little-endian record of 36 eight-byte slots under a fixed
 * translation. It then reads chosen slots back as longs or doubles. Consecutive mouse events on
 * the same encoder show a pan/zoom gesture carrying its start position through move and up.
 */
package unnamed;

import static org.junit.Assert.*;

import android.graphics.Matrix;
import android.util.LongSparseArray;
import android.view.KeyEvent;
import android.view.MotionEvent;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Key-event dispatch with its fallback; the pointer records sent to the engine. */
@RunWith(RobolectricTestRunner.class)
public class InputTest {
    @Test
    public void anEventNoResponderConsumesGoesToTheFallbackOnce() {
        List<KeyEvent> fallback = new ArrayList<>();
        KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A);
        // 2 is the number of responder answers the dispatch waits for; the fallback runs only
        // after the second one.
        KeyEventDispatch dispatch = new KeyEventDispatch(event, 2, fallback::add);
        KeyEventHandledCallback first = new KeyEventHandledCallback(dispatch);
        first.complete(false);
        // A callback answers once. A second complete throws and is not counted, since the fallback
        // is still empty.
        assertThrows(IllegalStateException.class, () -> first.complete(true));
        assertTrue(fallback.isEmpty());
        new KeyEventHandledCallback(dispatch).complete(false);
        assertEquals(List.of(event), fallback);
        KeyEventDispatch consumed = new KeyEventDispatch(event, 2, fallback::add);
        // One responder consuming the event is enough to suppress the fallback, even though the
        // other says false.
        new KeyEventHandledCallback(consumed).complete(true);
        new KeyEventHandledCallback(consumed).complete(false);
        assertEquals(1, fallback.size());
    }

    static MotionEvent event(int action, int tool, int buttons, float x, float y) {
        MotionEvent.PointerProperties pointer = new MotionEvent.PointerProperties();
        pointer.id = 2;
        pointer.toolType = tool;
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.x = x;
        coords.y = y;
        coords.pressure = 0.5f;
        coords.setAxisValue(MotionEvent.AXIS_VSCROLL, 1);
        // Down time is 100 ms and event time 1500 ms, with one pointer of id 2 at the given
        // position, pressure 0.5 and a vertical scroll of 1. The source value depends on whether
        // the tool is 3.
        return MotionEvent.obtain(100, 1500, action, 1, new MotionEvent.PointerProperties[]{pointer},
                new MotionEvent.PointerCoords[]{coords}, 0, buttons, 1, 1, 0, 0, tool == 3 ? 8194 : 4098, 0);
    }

    /** Encodes a pointer as the touch processor does (shifted by 5, -5); returns the chosen fields of 36. */
    static double[] encode(PointerEventEncoder encoder, MotionEvent event, int... fields) {
        Matrix shift = new Matrix();
        shift.setTranslate(5, -5);
        // 36 slots of 8 bytes, little endian: one full record per event.
        ByteBuffer record = ByteBuffer.allocate(36 * 8).order(ByteOrder.LITTLE_ENDIAN);
        // 7 is passed through to slot 26, which the test reads back as the data field.
        encoder.encodeEvent(event, 0, PointerEventEncoder.pointerChangeForAction(event.getActionMasked()), 7, shift, record, null);
        // The encoder must fill exactly one record, advancing the position to 288 bytes.
        assertEquals(36 * 8, record.position());
        double[] values = new double[fields.length];
        for (int i = 0; i < fields.length; i++) {
            int f = fields[i];
            // Slots up to 6, plus slots 11 and 26, are read as longs and all others as doubles;
            // reading a slot in the wrong form would give wrong numbers.
            values[i] = f <= 6 || f == 11 || f == 26 ? record.getLong(f * 8) : record.getDouble(f * 8);
        }
        return values;
    }

    @Test
    public void pointersAreEncodedAsFixedRecords() {
        PointerEventEncoder encoder = new PointerEventEncoder(null, true);
        // Id, time in µs, change (down), kind (touch), id<<3|tool, x, y, pressure, its max, data, scale.
        double[] down = encode(encoder, event(MotionEvent.ACTION_DOWN, 1, 0, 10, 20), 0, 1, 2, 3, 5, 7, 8, 14, 16, 26, 33);
        // Worked: x is 10 + 5 = 15 and y is 20 - 5 = 15. Pointer id 2 shifted left by 3 and ORed
        // with tool 1 gives 17, and 1500 ms is 1,500,000 µs. Slot 0 equals the id counter's
        // current value.
        assertArrayEquals(new double[]{MotionEventId.ID_COUNTER.get(), 1_500_000, 4, 0, 17, 15, 15, 0.5, 1, 7, 1}, down, 0);
        // The original MotionEvent is kept in the encoder's queue under that id.
        assertTrue(((LongSparseArray) encoder.eventQueue.eventsById).get(MotionEventId.ID_COUNTER.get()) instanceof MotionEvent);
        // A mouse wheel: hover, signal kind 1, the delta negated, 48 per unit without a context.
        assertArrayEquals(new double[]{3, 1, 1, -48}, encode(encoder, event(MotionEvent.ACTION_SCROLL, 3, 0, 1, 1), 2, 3, 4, 28), 0);
        // A buttonless mouse drag is a pan/zoom gesture (kind 4) at its start. Change, kind, x, y, pan x, pan y:
        int[] fields = {2, 3, 7, 8, 29, 30};
        // The start at 100, 200 is shifted to 105, 195, and the pan is zero.
        assertArrayEquals(new double[]{7, 4, 105, 195, 0, 0}, encode(encoder, event(MotionEvent.ACTION_DOWN, 3, 0, 100, 200), fields), 0);
        // The move keeps the start position and reports the pan from it: 130 - 100 = 30 and 180 -
        // 200 = -20.
        assertArrayEquals(new double[]{8, 4, 105, 195, 30, -20}, encode(encoder, event(MotionEvent.ACTION_MOVE, 3, 0, 130, 180), fields), 0);
        // Up ends the gesture with the last pan.
        assertArrayEquals(new double[]{9, 4, 105, 195, 30, -20}, encode(encoder, event(MotionEvent.ACTION_UP, 3, 0, 130, 180), fields), 0);
        // After the gesture, a plain move at 140, 180 is a kind 1 record at 145, 175 with no pan.
        assertArrayEquals(new double[]{5, 1, 145, 175, 0, 0}, encode(encoder, event(MotionEvent.ACTION_MOVE, 3, 0, 140, 180), fields), 0);
    }
}
