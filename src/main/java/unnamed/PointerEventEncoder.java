/*
 * Writes one MotionEvent pointer into a ByteBuffer as a fixed sequence of long and double fields.
 * The pointer position is passed through the given matrix first. A mouse-kind pointer that goes
 * down with no buttons from source 8194 starts a pan/zoom gesture. Its start position is kept in
 * pointerPositions until the gesture ends, and while it runs the events are written with pan/zoom
 * change codes and deltas from the start. When tracking is on, each written event is also stored
 * in the shared MotionEventTracker under a new id, which is written into the record.
 */
package unnamed;

import android.content.Context;
import android.graphics.Matrix;
import android.util.LongSparseArray;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.PriorityQueue;

public final class PointerEventEncoder {
    public static final Matrix IDENTITY_MATRIX;
    /**
     * Maps a packed pointer id to the float[2] start position of a running pan/zoom gesture.
     */
    public final HashMap pointerPositions = new HashMap();
    public final io.flutter.embedding.engine.renderer.e renderer;
    public final MotionEventTracker eventQueue;
    public final boolean trackEvents;

    public PointerEventEncoder(io.flutter.embedding.engine.renderer.e renderer, boolean trackEvents) {
        this.renderer = renderer;
        // The MotionEventTracker is created on first construction and then shared by every encoder.
        if (MotionEventTracker.instance == null) {
            MotionEventTracker.instance = new MotionEventTracker(10);
        }
        this.eventQueue = MotionEventTracker.instance;
        this.trackEvents = trackEvents;
    }

    static {
        IDENTITY_MATRIX = new Matrix();
    }

    // Maps a masked MotionEvent action to the pointer change code, or -1 when it has none.
    public static int pointerChangeForAction(int action) {
        // For example, action 5 (a second pointer going down) gives 4, the same as action 0.
        if (action == 0 || action == 5) {
            return 4;
        }
        if (action == 1 || action == 6) {
            return 6;
        }
        if (action == 2) {
            return 5;
        }
        if (action == 7 || action == 8) {
            return 3;
        }
        if (action == 3) {
            return 0;
        }
        return -1;
    }

    public final void encodeEvent(MotionEvent motionEvent, int pointerIndex, int pointerChange, int pointerData, Matrix matrix, ByteBuffer byteBuffer, Context context) {
        if (pointerChange == -1) {
            return;
        }
        boolean panZoom = false;
        // The pointer id keeps the tool type in its low three bits. For example, pointer 2 with
        // tool type 1 gives 2<<3|1 = 17.
        int pointerId = motionEvent.getPointerId(pointerIndex) << 3 | motionEvent.getToolType(pointerIndex) & 7;
        // Device kinds: 0 touch, 1 mouse, 2 stylus, 3 inverted stylus, 5 unknown.
        int toolType = motionEvent.getToolType(pointerIndex);
        // Tool types 1, 2, 3 and 4 map to kinds 0, 2, 1 and 3. Every other value, including 0,
        // gives 5.
        int deviceKind = toolType != 1 ? (toolType != 2 ? (toolType != 3 ? (toolType != 4 ? 5 : 3) : 1) : 2) : 0;
        float[] position = new float[]{motionEvent.getX(pointerIndex), motionEvent.getY(pointerIndex)};
        // mapPoints updates position in place, so every later use sees transformed coordinates.
        matrix.mapPoints(position);
        long buttons = 0L;
        if (deviceKind == 1) {
            // A mouse keeps only the low five button bits.
            buttons = motionEvent.getButtonState() & 0x1FL;
            if (buttons == 0L && motionEvent.getSource() == 8194 && pointerChange == 4) {
                this.pointerPositions.put(pointerId, position);
            }
        } else if (deviceKind == 2) {
            // A stylus keeps four bits after shifting out the low four bits.
            buttons = motionEvent.getButtonState() >> 4 & 0xF;
        }
        // Membership is checked for every device kind, so any later event with a recorded pointer
        // id continues the gesture.
        if (this.pointerPositions.containsKey(pointerId)) {
            panZoom = true;
        }
        if (panZoom) {
            // Down, move and up or cancel become 7, 8 and 9. Any other change drops the event
            // without writing anything.
            int panZoomChange = pointerChange == 4 ? 7 : (pointerChange == 5 ? 8 : (pointerChange == 6 || pointerChange == 0 ? 9 : -1));
            pointerChange = panZoomChange;
            if (panZoomChange == -1) {
                return;
            }
        }
        long motionEventId = 0L;
        // With tracking off the id written is 0. With tracking on, a copy of the event is kept
        // under a fresh id for later lookup.
        if (this.trackEvents) {
            MotionEventTracker tracker = this.eventQueue;
            motionEventId = MotionEventId.ID_COUNTER.incrementAndGet();
            MotionEvent motionEventCopy = MotionEvent.obtain(motionEvent);
            ((LongSparseArray) tracker.eventsById).put(motionEventId, motionEventCopy);
            ((PriorityQueue) tracker.unusedEvents).add(motionEventId);
        }
        int signalKind = motionEvent.getActionMasked() == 8 ? 1 : 0;
        // Event time in milliseconds is written as microseconds. For example, 1500 becomes
        // 1500000.
        long timeStamp = motionEvent.getEventTime() * 1000L;
        // The write order below is the record layout, so adding, removing or reordering a put
        // shifts every field after it.
        byteBuffer.putLong(motionEventId);
        byteBuffer.putLong(timeStamp);
        if (panZoom) {
            byteBuffer.putLong(pointerChange);
            // Pan/zoom records report device kind 4 in place of the pointer's own kind.
            byteBuffer.putLong(4L);
        } else {
            byteBuffer.putLong(pointerChange);
            byteBuffer.putLong(deviceKind);
        }
        byteBuffer.putLong(signalKind);
        byteBuffer.putLong(pointerId);
        byteBuffer.putLong(0L);
        if (panZoom) {
            // A pan/zoom record reports the gesture's start position, and its movement goes in the
            // delta fields further on.
            byteBuffer.putDouble(((float[]) this.pointerPositions.get(pointerId))[0]);
            byteBuffer.putDouble(((float[]) this.pointerPositions.get(pointerId))[1]);
        } else {
            byteBuffer.putDouble((double) position[0]);
            byteBuffer.putDouble((double) position[1]);
        }
        byteBuffer.putDouble(0.0);
        byteBuffer.putDouble(0.0);
        byteBuffer.putLong(buttons);
        byteBuffer.putLong(0L);
        byteBuffer.putLong(0L);
        byteBuffer.putDouble((double) motionEvent.getPressure(pointerIndex));
        InputDevice inputDevice = motionEvent.getDevice();
        InputDevice.MotionRange pressureRange;
        // Without a device or a range for axis 2, the pressure bounds default to 0 and 1.
        if (inputDevice != null && (pressureRange = inputDevice.getMotionRange(2)) != null) {
            double pressureMin = pressureRange.getMin();
            double pressureMax = pressureRange.getMax();
            byteBuffer.putDouble(pressureMin);
            byteBuffer.putDouble(pressureMax);
        } else {
            byteBuffer.putDouble(0.0);
            byteBuffer.putDouble(1.0);
        }
        if (deviceKind == 2) {
            // Only stylus events carry axis 24 here and axis 25 below. Other kinds write 0.
            byteBuffer.putDouble((double) motionEvent.getAxisValue(24, pointerIndex));
            byteBuffer.putDouble(0.0);
        } else {
            byteBuffer.putDouble(0.0);
            byteBuffer.putDouble(0.0);
        }
        byteBuffer.putDouble((double) motionEvent.getSize(pointerIndex));
        byteBuffer.putDouble((double) motionEvent.getToolMajor(pointerIndex));
        byteBuffer.putDouble((double) motionEvent.getToolMinor(pointerIndex));
        byteBuffer.putDouble(0.0);
        byteBuffer.putDouble(0.0);
        byteBuffer.putDouble((double) motionEvent.getAxisValue(8, pointerIndex));
        if (deviceKind == 2) {
            byteBuffer.putDouble((double) motionEvent.getAxisValue(25, pointerIndex));
        } else {
            byteBuffer.putDouble(0.0);
        }
        byteBuffer.putLong(pointerData);
        // Scroll deltas are written only for action 8. Axis values are negated and scaled. Without
        // a context each unit becomes 48, so an axis value of 1 gives -48.
        if (signalKind == 1) {
            if (context != null) {
                double horizontalFactor = ViewConfiguration.get(context).getScaledHorizontalScrollFactor();
                double verticalFactor = ViewConfiguration.get(context).getScaledVerticalScrollFactor();
                byteBuffer.putDouble(horizontalFactor * -motionEvent.getAxisValue(10, pointerIndex));
                byteBuffer.putDouble(verticalFactor * -motionEvent.getAxisValue(9, pointerIndex));
            } else {
                double scrollX = -1.0f * motionEvent.getAxisValue(10, pointerIndex) * 48.0;
                double scrollY = -1.0f * motionEvent.getAxisValue(9, pointerIndex) * 48.0;
                byteBuffer.putDouble(scrollX);
                byteBuffer.putDouble(scrollY);
            }
        } else {
            byteBuffer.putDouble(0.0);
            byteBuffer.putDouble(0.0);
        }
        if (panZoom) {
            // The delta is the current position minus the start. For example, a start of (100, 50)
            // and a current position of (130, 40) give (30, -10).
            byteBuffer.putDouble((double) (position[0] - ((float[]) this.pointerPositions.get(pointerId))[0]));
            byteBuffer.putDouble((double) (position[1] - ((float[]) this.pointerPositions.get(pointerId))[1]));
        } else {
            byteBuffer.putDouble(0.0);
            byteBuffer.putDouble(0.0);
        }
        byteBuffer.putDouble(0.0);
        byteBuffer.putDouble(0.0);
        byteBuffer.putDouble(1.0);
        byteBuffer.putDouble(0.0);
        byteBuffer.putLong(0L);
        // Dropping the entry on the end code 9 lets the next down start a new gesture, and the
        // pointer's later events are written as plain pointer events.
        if (panZoom && pointerChange == 9) {
            this.pointerPositions.remove(pointerId);
        }
    }
}
