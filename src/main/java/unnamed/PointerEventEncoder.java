/*
 * Converts one Android MotionEvent into a direct little-endian buffer of fixed 288-byte pointer
 * records and hands that buffer to the Flutter renderer. dispatchEvent decides which pointers get
 * a record and with which change code; writePointerData writes each record. Mouse gestures that
 * start with no button pressed are tracked in pointerStartPositions, so later records for that
 * pointer carry the start position and the offset from it. When trackEvents is on, each record
 * gets an id, and a copy of the event is kept in the shared EventQueue.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Matrix;
import android.os.Build;
import android.util.TypedValue;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import io.flutter.embedding.engine.renderer.FlutterRenderer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;

/** Кодирует MotionEvent в пакет данных указателей: 288 байт на запись. */
public final class PointerEventEncoder {
    public static final Matrix IDENTITY = new Matrix();
    public final EventQueue eventQueue;
    public final FlutterRenderer mRenderer;
    /**
     * Maps an Integer pointer key to the float[2] mapped position where a mouse pan/zoom began. An
     * entry is added on a buttonless mouse change 4 and removed after a change 9 record is
     * written.
     */
    public final HashMap pointerStartPositions = new HashMap();
    public final boolean trackEvents;
    /**
     * Caches the list item height in pixels; 0 means it has not been resolved yet.
     */
    public int listItemHeight = 0;

    public PointerEventEncoder(FlutterRenderer renderer, boolean trackEvents) {
        this.mRenderer = renderer;
        // Every encoder shares one EventQueue, which the first constructor creates.
        if (EventQueue.instance == null) {
            EventQueue.instance = new EventQueue(26);
        }
        this.eventQueue = EventQueue.instance;
        this.trackEvents = trackEvents;
    }

    /**
     * ACTION_DOWN and ACTION_POINTER_DOWN map to 4, ACTION_UP and ACTION_POINTER_UP to 6,
     * ACTION_MOVE to 5, ACTION_HOVER_MOVE and ACTION_SCROLL to 3, and ACTION_CANCEL to 0. Any
     * other action gives -1, and writePointerData writes nothing for -1.
     */
    public static int getPointerChangeForAction(int action) {
        if (action != MotionEvent.ACTION_DOWN) {
            if (action != MotionEvent.ACTION_UP) {
                if (action == MotionEvent.ACTION_POINTER_DOWN) {
                    return 4;
                }
                if (action != MotionEvent.ACTION_POINTER_UP) {
                    if (action == MotionEvent.ACTION_MOVE) {
                        return 5;
                    }
                    if (action != MotionEvent.ACTION_HOVER_MOVE) {
                        if (action == MotionEvent.ACTION_CANCEL) {
                            return 0;
                        }
                        if (action != MotionEvent.ACTION_SCROLL) {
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

    public int getListItemHeight(Context context) {
        if (this.listItemHeight == 0) {
            TypedValue typedValue = new TypedValue();
            Resources.Theme theme = context.getTheme();
            if (!theme.resolveAttribute(android.R.attr.listPreferredItemHeight, typedValue, true)) {
                // The fallback of 48 is returned without being cached, so a later call tries to
                // resolve the attribute again.
                return 48;
            }
            this.listItemHeight = (int) typedValue.getDimension(context.getResources().getDisplayMetrics());
        }
        return this.listItemHeight;
    }

    public void writePointerData(
            MotionEvent motionEvent,
            int pointerIndex,
            int pointerChange,
            int pointerData,
            Matrix matrix,
            ByteBuffer byteBuffer,
            Context context) {
        if (pointerChange != -1) {
            int pointerId = motionEvent.getPointerId(pointerIndex);
            // Ключ указателя: id в старших битах, тип инструмента в младших трёх.
            int pointerKey = motionEvent.getToolType(pointerIndex) & 7 | (pointerId << 3);
            int toolType = motionEvent.getToolType(pointerIndex);
            // Finger maps to 0, mouse to 1, stylus to 2, eraser to 3, and any other tool to 5.
            int pointerKind = toolType == MotionEvent.TOOL_TYPE_FINGER ? 0 : toolType != MotionEvent.TOOL_TYPE_STYLUS ? toolType != MotionEvent.TOOL_TYPE_MOUSE ? toolType != MotionEvent.TOOL_TYPE_ERASER ? 5 : 3 : 1 : 2;
            float[] position = {motionEvent.getX(pointerIndex), motionEvent.getY(pointerIndex)};
            // The record uses positions after the caller's matrix is applied, not raw view
            // coordinates.
            matrix.mapPoints(position);
            HashMap startPositions = this.pointerStartPositions;
            long buttons = 0;
            if (pointerKind == 1) {
                // Only the low five mouse button bits are kept. For a stylus, the value is shifted
                // right by four and four bits are kept.
                long buttonState = motionEvent.getButtonState() & 31;
                // A mouse going down with no button pressed, from a mouse source, starts a pan/zoom
                // gesture and records its start position.
                if (buttonState == 0
                        && motionEvent.getSource() == InputDevice.SOURCE_MOUSE
                        && pointerChange == 4) {
                    startPositions.put(Integer.valueOf(pointerKey), position);
                }
                buttons = buttonState;
            } else if (pointerKind == 2) {
                buttons = (motionEvent.getButtonState() >> 4) & 15;
            }
            boolean containsKey = startPositions.containsKey(Integer.valueOf(pointerKey));
            int panZoomChange;
            // While a pan/zoom is active for this key, changes 4, 5, 6 and 0 become 7, 8, 9 and 9.
            // Any other change returns before anything is written, so the packet can end up
            // shorter than its capacity.
            if (containsKey) {
                if (pointerChange == 4) {
                    panZoomChange = 7;
                } else if (pointerChange == 5) {
                    panZoomChange = 8;
                } else if (pointerChange == 6 || pointerChange == 0) {
                    panZoomChange = 9;
                } else {
                    panZoomChange = -1;
                }
                if (panZoomChange == -1) {
                    return;
                }
            } else {
                panZoomChange = -1;
            }
            long motionEventId;
            if (this.trackEvents) {
                // Each record gets a fresh id, and a copy of the event is stored under it.
                // Non-tracked records use id 0.
                motionEventId = IdCounter.counter.incrementAndGet();
                MotionEvent obtain = MotionEvent.obtain(motionEvent);
                this.eventQueue.eventMap.put(motionEventId, obtain);
                this.eventQueue.idQueue.add(motionEventId);
            } else {
                motionEventId = 0;
            }
            int signalKind = motionEvent.getActionMasked() == MotionEvent.ACTION_SCROLL ? 1 : 0;
            // Event time is in milliseconds and is multiplied by 1000 before it is written.
            long eventTime = motionEvent.getEventTime() * 1000;
            byteBuffer.putLong(motionEventId);
            byteBuffer.putLong(eventTime);
            if (containsKey) {
                // Pan/zoom records replace the change with the pan/zoom code and always write kind
                // 4.
                byteBuffer.putLong(panZoomChange);
                byteBuffer.putLong(4L);
            } else {
                byteBuffer.putLong(pointerChange);
                byteBuffer.putLong(pointerKind);
            }
            byteBuffer.putLong(signalKind);
            byteBuffer.putLong(pointerKey);
            byteBuffer.putLong(0L);
            // Pan/zoom records report the start position here and the offset from it further down.
            if (containsKey) {
                float[] startPosition = (float[]) startPositions.get(Integer.valueOf(pointerKey));
                byteBuffer.putDouble(startPosition[0]);
                byteBuffer.putDouble(startPosition[1]);
            } else {
                byteBuffer.putDouble(position[0]);
                byteBuffer.putDouble(position[1]);
            }
            byteBuffer.putDouble(0.0d);
            byteBuffer.putDouble(0.0d);
            byteBuffer.putLong(buttons);
            byteBuffer.putLong(0L);
            byteBuffer.putLong(0L);
            byteBuffer.putDouble(motionEvent.getPressure(pointerIndex));
            InputDevice.MotionRange motionRange;
            double pressureMin;
            // Worked size: the record is 36 eight-byte fields (longs and doubles), 36 × 8 = 288
            // bytes, which matches the per-record stride in dispatchEvent.
            double pressureMax;
            // Without a device or a pressure range, 0 to 1 is used.
            if (motionEvent.getDevice() != null
                    && (motionRange = motionEvent.getDevice().getMotionRange(MotionEvent.AXIS_PRESSURE)) != null) {
                pressureMin = motionRange.getMin();
                pressureMax = motionRange.getMax();
            } else {
                pressureMin = 0.0d;
                pressureMax = 1.0d;
            }
            byteBuffer.putDouble(pressureMin);
            byteBuffer.putDouble(pressureMax);
            if (pointerKind == 2) {
                byteBuffer.putDouble(motionEvent.getAxisValue(MotionEvent.AXIS_DISTANCE, pointerIndex));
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
            byteBuffer.putDouble(motionEvent.getAxisValue(MotionEvent.AXIS_ORIENTATION, pointerIndex));
            if (pointerKind == 2) {
                byteBuffer.putDouble(motionEvent.getAxisValue(MotionEvent.AXIS_TILT, pointerIndex));
            } else {
                byteBuffer.putDouble(0.0d);
            }
            // pointerData comes from dispatchEvent: 0 for the acting pointer, 1 for the other
            // fingers on an up, and pointerCount << 8 | 2 otherwise (for example, 770 for three
            // pointers).
            byteBuffer.putLong(pointerData);
            if (signalKind == 1) {
                double horizontalScale;
                double verticalScale;
                // dispatchEvent always passes a null context, so events sent through it use the
                // scale of 48.
                if (context != null) {
                    int sdkInt = Build.VERSION.SDK_INT;
                    horizontalScale = sdkInt >= 26
                            ? ViewConfiguration.get(context).getScaledHorizontalScrollFactor()
                            : getListItemHeight(context);
                    verticalScale = sdkInt >= 26
                            ? ViewConfiguration.get(context).getScaledVerticalScrollFactor()
                            : getListItemHeight(context);
                } else {
                    horizontalScale = 48.0d;
                    verticalScale = 48.0d;
                }
                // The scroll axes are negated and scaled; for example, an AXIS_VSCROLL of 1 at
                // scale 48 gives a Y delta of -48.
                double scrollDeltaX = horizontalScale * -motionEvent.getAxisValue(MotionEvent.AXIS_HSCROLL, pointerIndex);
                double scrollDeltaY = verticalScale * -motionEvent.getAxisValue(MotionEvent.AXIS_VSCROLL, pointerIndex);
                byteBuffer.putDouble(scrollDeltaX);
                byteBuffer.putDouble(scrollDeltaY);
            } else {
                byteBuffer.putDouble(0.0d);
                byteBuffer.putDouble(0.0d);
            }
            if (containsKey) {
                float[] startPosition = (float[]) startPositions.get(Integer.valueOf(pointerKey));
                // Example: a start at (100, 50) and a current position of (130, 40) write an
                // offset of (30, -10).
                byteBuffer.putDouble(position[0] - startPosition[0]);
                byteBuffer.putDouble(position[1] - startPosition[1]);
            } else {
                byteBuffer.putDouble(0.0d);
                byteBuffer.putDouble(0.0d);
            }
            byteBuffer.putDouble(0.0d);
            byteBuffer.putDouble(0.0d);
            byteBuffer.putDouble(1.0d);
            byteBuffer.putDouble(0.0d);
            byteBuffer.putLong(0L);
            // The start position is dropped only after the end record has used it, so that record
            // still carries the offset.
            if (containsKey && panZoomChange == 9) {
                startPositions.remove(Integer.valueOf(pointerKey));
            }
        }
    }

    public void dispatchEvent(MotionEvent motionEvent, Matrix matrix) {
        int actionMasked = motionEvent.getActionMasked();
        int pointerChange = getPointerChangeForAction(motionEvent.getActionMasked());
        boolean isDown = actionMasked == MotionEvent.ACTION_DOWN || actionMasked == MotionEvent.ACTION_POINTER_DOWN;
        // A pointer-down action is never also treated as an up, and any other action falls into
        // the third branch.
        boolean isUp = !isDown && (actionMasked == MotionEvent.ACTION_UP || actionMasked == MotionEvent.ACTION_POINTER_UP);
        int toolType = motionEvent.getToolType(motionEvent.getActionIndex());
        int pointerKind = toolType == MotionEvent.TOOL_TYPE_FINGER ? 0 : toolType != MotionEvent.TOOL_TYPE_STYLUS ? toolType != MotionEvent.TOOL_TYPE_MOUSE ? toolType != MotionEvent.TOOL_TYPE_ERASER ? 5 : 3 : 1 : 2;
        // После отпускания касания добавляется ещё одна запись.
        boolean addExtraRecord = isUp && pointerKind == 0;
        int pointerCount = motionEvent.getPointerCount();
        ByteBuffer packet = ByteBuffer.allocateDirect((pointerCount + (addExtraRecord ? 1 : 0)) * 288);
        packet.order(ByteOrder.LITTLE_ENDIAN);
        if (isDown) {
            writePointerData(motionEvent, motionEvent.getActionIndex(), pointerChange, 0, matrix, packet, null);
        } else if (isUp) {
            // The remaining fingers get a change 5 record with pointerData 1 before the lifted
            // pointer's own record.
            for (int index = 0; index < pointerCount; index++) {
                if (index != motionEvent.getActionIndex()
                        && motionEvent.getToolType(index) == MotionEvent.TOOL_TYPE_FINGER) {
                    writePointerData(motionEvent, index, 5, 1, matrix, packet, null);
                }
            }
            writePointerData(motionEvent, motionEvent.getActionIndex(), pointerChange, 0, matrix, packet, null);
            if (addExtraRecord) {
                writePointerData(motionEvent, motionEvent.getActionIndex(), 2, 0, matrix, packet, null);
            }
        } else {
            for (int index = 0; index < pointerCount; index++) {
                // Move, cancel, hover and scroll write a record for every pointer with the same
                // change code.
                writePointerData(motionEvent, index, pointerChange, pointerCount << 8 | 2, matrix, packet, null);
            }
        }
        // Each record is written whole or not at all, so the position must be a multiple of 288.
        if (packet.position() % 288 != 0) {
            throw new AssertionError("Packet position is not on field boundary");
        }
        int position = packet.position();
        // The written byte count is passed, not the capacity, so records that were skipped are not
        // sent.
        this.mRenderer.flutterJNI.dispatchPointerDataPacket(packet, position);
    }
}
