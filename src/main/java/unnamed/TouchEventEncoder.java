/*
 * Turns one pointer of an Android MotionEvent into a fixed record of 36 eight-byte fields (288
 * bytes) written to a ByteBuffer. pointerChangeOf maps the event action to the change code that
 * the caller passes in. encodePointer maps the tool type to a device kind, runs the coordinates
 * through a matrix and writes the fields in a fixed order. Some mouse-kind pointers open a pan,
 * whose start point stays in panStarts until a pan-end record is written. When tracking is on,
 * each encoded event also gets an id and a stored copy in the shared tracker.
 */
package unnamed;

import android.content.Context;
import android.graphics.Matrix;
import android.os.Build;
import android.util.LongSparseArray;
import android.util.TypedValue;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.PriorityQueue;

public final class TouchEventEncoder {
    public static final Matrix IDENTITY_MATRIX = new Matrix();
    public final io.flutter.embedding.engine.renderer.FlutterRenderer renderer;
    public final CodecPayload motionTracker;
    // start positions of pans that are in progress, by packed pointer id
    public final HashMap panStarts = new HashMap();
    public final boolean trackMotionEvents;
    /**
     * Caches the theme-based scroll factor; 0 means it is not yet resolved.
     */
    public int cachedScrollFactor;

    public TouchEventEncoder(io.flutter.embedding.engine.renderer.FlutterRenderer renderer, boolean trackMotionEvents) {
        this.renderer = renderer;
        CodecPayload shared = CodecPayload.shared;
        // All encoders share one tracker, which is made on first construction and kept in
        // CodecPayload.shared.
        if (shared == null) {
            shared = new CodecPayload((byte) 26);
            CodecPayload.shared = shared;
        }
        this.motionTracker = shared;
        this.trackMotionEvents = trackMotionEvents;
    }

    /**
     * Maps an action value to a change code: 0 and 5 give 4, 1 and 6 give 6, 2 gives 5, 7 and 8
     * give 3, 3 gives 0, and anything else gives -1, which encodePointer treats as nothing to
     * write.
     */
    public static int pointerChangeOf(int i) {
        if (i != 0) {
            if (i != 1) {
                if (i == 5) {
                    return 4;
                }
                if (i != 6) {
                    if (i == 2) {
                        return 5;
                    }
                    if (i != 7) {
                        if (i == 3) {
                            return 0;
                        }
                        if (i != 8) {
                            return -1;
                        }
                    }
                    return 3;
                }
            }
            return 6;
        }
        return 4;
    }

    public final int scrollFactor(Context context) {
        int i = this.cachedScrollFactor;
        if (i != 0) {
            return i;
        }
        TypedValue typedValue = new TypedValue();
        // If the attribute does not resolve, 48 is returned without caching, so the lookup runs
        // again on the next call.
        if (!context.getTheme().resolveAttribute(android.R.attr.listPreferredItemHeight, typedValue, true)) {
            return 48;
        }
        int dimension = (int) typedValue.getDimension(context.getResources().getDisplayMetrics());
        this.cachedScrollFactor = dimension;
        return dimension;
    }

    public final void encodePointer(MotionEvent motionEvent, int pointerIndex, int pointerChange, int pointerData, Matrix matrix, ByteBuffer byteBuffer, Context context) {
        int kind;
        int panChange;
        if (pointerChange == -1) {
            return;
        }
        // pointer id in the upper bits, tool type in the low three bits
        int pointerId = (motionEvent.getPointerId(pointerIndex) << 3) | (motionEvent.getToolType(pointerIndex) & 7);
        int toolType = motionEvent.getToolType(pointerIndex);
        // Tool types 1, 2, 3 and 4 become kinds 0, 2, 1 and 3, and any other becomes 5; for
        // example, pointer id 2 with tool type 1 packs as (2 << 3) | 1 = 17 and gets kind 0.
        if (toolType == 1) {
            kind = 0;
        } else if (toolType == 2) {
            kind = 2;
        } else if (toolType == 3) {
            kind = 1;
        } else if (toolType != 4) {
            kind = 5;
        } else {
            kind = 3;
        }
        float[] fArr = {motionEvent.getX(pointerIndex), motionEvent.getY(pointerIndex)};
        // Maps the point through the matrix in place, so every later x and y value is in the
        // matrix's output space.
        matrix.mapPoints(fArr);
        long buttonState = 0;
        // Kind 1 keeps the low five button bits and records a pan start when no button is pressed,
        // the source is 8194 and the change is 4; kind 2 keeps the four bits above the low four.
        if (kind == 1) {
            long maskedButtons = motionEvent.getButtonState() & 31;
            if (maskedButtons == 0 && motionEvent.getSource() == 8194 && pointerChange == 4) {
                this.panStarts.put(pointerId, fArr);
            }
            buttonState = maskedButtons;
        } else if (kind == 2) {
            buttonState = (motionEvent.getButtonState() >> 4) & 15;
        }
        boolean containsKey = this.panStarts.containsKey(pointerId);
        // While a pan is open, change 4 becomes 7, 5 becomes 8, 6 or 0 becomes 9, and any other
        // change drops the event with nothing written.
        if (containsKey) {
            if (pointerChange == 4) {
                panChange = 7;
            } else if (pointerChange == 5) {
                panChange = 8;
            } else if (pointerChange != 6 && pointerChange != 0) {
                panChange = -1;
            } else {
                panChange = 9;
            }
            if (panChange == -1) {
                return;
            }
        } else {
            panChange = -1;
        }
        long motionEventId = 0;
        if (this.trackMotionEvents) {
            CodecPayload codecPayload = this.motionTracker;
            motionEventId = TouchIds.counter.incrementAndGet();
            // MotionEvent.obtain makes a copy that stays valid after the original is recycled; the
            // tracker keeps it under the new id and queues the id.
            MotionEvent eventCopy = MotionEvent.obtain(motionEvent);
            ((LongSparseArray) codecPayload.events).put(motionEventId, eventCopy);
            ((PriorityQueue) codecPayload.pending).add(Long.valueOf(motionEventId));
        }
        // Signal kind 1 marks action 8 events, which also get scroll deltas below.
        int signalKind = motionEvent.getActionMasked() == 8 ? 1 : 0;
        // Event time is in milliseconds, and multiplying by 1000 gives microseconds, so 16 ms
        // becomes 16000.
        long eventTime = motionEvent.getEventTime() * 1000;
        byteBuffer.putLong(motionEventId);
        byteBuffer.putLong(eventTime);
        // Pan records use the pan change and a fixed kind of 4 instead of the pointer's own change
        // and kind.
        if (containsKey) {
            byteBuffer.putLong(panChange);
            byteBuffer.putLong(4);
        } else {
            byteBuffer.putLong(pointerChange);
            byteBuffer.putLong(kind);
        }
        byteBuffer.putLong(signalKind);
        byteBuffer.putLong(pointerId);
        byteBuffer.putLong(0);
        if (containsKey) {
            float[] panStart = (float[]) this.panStarts.get(pointerId);
            byteBuffer.putDouble(panStart[0]);
            byteBuffer.putDouble(panStart[1]);
        } else {
            byteBuffer.putDouble(fArr[0]);
            byteBuffer.putDouble(fArr[1]);
        }
        byteBuffer.putDouble(0.0d);
        byteBuffer.putDouble(0.0d);
        byteBuffer.putLong(buttonState);
        byteBuffer.putLong(0);
        byteBuffer.putLong(0);
        byteBuffer.putDouble(motionEvent.getPressure(pointerIndex));
        double axisMin = 0.0d;
        double axisMax = 1.0d;
        // The pressure range comes from the device's motion range for axis 2, or is 0 to 1 when
        // there is no device or range.
        if (motionEvent.getDevice() != null) {
            InputDevice.MotionRange motionRange = motionEvent.getDevice().getMotionRange(2);
            if (motionRange != null) {
                axisMin = motionRange.getMin();
                axisMax = motionRange.getMax();
            }
        }
        byteBuffer.putDouble(axisMin);
        byteBuffer.putDouble(axisMax);
        if (kind == 2) {
            byteBuffer.putDouble(motionEvent.getAxisValue(24, pointerIndex));
            byteBuffer.putDouble(0.0d);
        } else {
            byteBuffer.putDouble(0.0d);
            byteBuffer.putDouble(0.0d);
        }
        byteBuffer.putDouble(motionEvent.getSize(pointerIndex));
        byteBuffer.putDouble(motionEvent.getToolMajor(pointerIndex));
        byteBuffer.putDouble(motionEvent.getToolMinor(pointerIndex));
        byteBuffer.putDouble(0.0d);
        byteBuffer.putDouble(0.0d);
        byteBuffer.putDouble(motionEvent.getAxisValue(8, pointerIndex));
        if (kind == 2) {
            byteBuffer.putDouble(motionEvent.getAxisValue(25, pointerIndex));
        } else {
            byteBuffer.putDouble(0.0d);
        }
        byteBuffer.putLong(pointerData);
        if (signalKind == 1) {
            double horizontalFactor;
            double verticalFactor;
            if (context != null) {
                // From API 26 on, the scaled factors come from ViewConfiguration; below that both
                // use the theme-based scrollFactor, and 48 is used when there is no context.
                horizontalFactor = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? ViewConfiguration.get(context).getScaledHorizontalScrollFactor() : scrollFactor(context);
                verticalFactor = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? ViewConfiguration.get(context).getScaledVerticalScrollFactor() : scrollFactor(context);
            } else {
                horizontalFactor = 48.0d;
                verticalFactor = 48.0d;
            }
            // Axis values are negated before scaling; for example, a factor of 64 and an axis 9
            // value of 1.0 give a y delta of -64.
            double scrollDeltaX = horizontalFactor * -motionEvent.getAxisValue(10, pointerIndex);
            double scrollDeltaY = verticalFactor * -motionEvent.getAxisValue(9, pointerIndex);
            byteBuffer.putDouble(scrollDeltaX);
            byteBuffer.putDouble(scrollDeltaY);
        } else {
            byteBuffer.putDouble(0.0d);
            byteBuffer.putDouble(0.0d);
        }
        // Offset from the pan start; for example, a start of (100, 200) and a current point of
        // (130, 180) give (30, -20).
        if (containsKey) {
            float[] panStart = (float[]) this.panStarts.get(pointerId);
            byteBuffer.putDouble(fArr[0] - panStart[0]);
            byteBuffer.putDouble(fArr[1] - panStart[1]);
        } else {
            byteBuffer.putDouble(0.0d);
            byteBuffer.putDouble(0.0d);
        }
        byteBuffer.putDouble(0.0d);
        byteBuffer.putDouble(0.0d);
        byteBuffer.putDouble(1.0d);
        byteBuffer.putDouble(0.0d);
        byteBuffer.putLong(0);
        // The key was boxed to Integer on put, so removing with Integer.valueOf matches it and
        // closes the pan after its end record.
        if (containsKey && panChange == 9) {
            this.panStarts.remove(Integer.valueOf(pointerId));
        }
    }
}
