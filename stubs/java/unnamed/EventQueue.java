package unnamed;

import android.util.LongSparseArray;
import android.view.MotionEvent;

import java.util.PriorityQueue;

/** Stand-in for the Flutter embedding's motion event tracker: tracked events by id, ids in order. */
public final class EventQueue {
    public static EventQueue instance;
    public final LongSparseArray<MotionEvent> eventMap = new LongSparseArray<>();
    public final PriorityQueue<Long> idQueue;

    public EventQueue(int capacity) {
        this.idQueue = new PriorityQueue<>(capacity);
    }
}
