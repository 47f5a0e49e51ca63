package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import com.sun.net.httpserver.HttpServer;
import com.welvavio.partner.Dart;

import io.flutter.embedding.engine.renderer.FlutterRenderer;
import io.flutter.plugin.common.MethodChannel;

import java.lang.reflect.GenericArrayType;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Request;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The library pieces in unnamed, called as their callers call them. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    private final FlutterRenderer renderer = new FlutterRenderer();
    /**
     * Built with false; the tracked-event test builds one with true, and the two share one event
     * queue.
     */
    private final PointerEventEncoder encoder = new PointerEventEncoder(renderer, false);
    /**
     * Never assigned; it is read by reflection only for its generic type, List<String>[].
     */
    List<String>[] lists;

    private void fetch(String url) throws Exception {
        // Runs the request on the current client and closes the response without reading its body.
        HttpConfig.client.newCall(new Request.Builder().url(url).build()).execute().close();
    }

    @Test
    public void configuredHeadersReachListedHostsOnly() throws Exception {
        List<String> requests = new ArrayList<>();
        HttpServer server = Dart.server(200, requests);
        int port = server.getAddress().getPort();
        List<Object> clients = new ArrayList<>();
        MethodChannel.Result result = new MethodChannel.Result() {
            @Override public void success(Object r) { clients.add(HttpConfig.client); }
            @Override public void error(String code, String message, Object details) { }
            @Override public void notImplemented() { }
        };
        HttpInterceptorConfig.configure(new HashMap<>(Map.of("X-Old", "1")), List.of("localhost"), result);
        // The second call replaces the first: a new client object, with only X-Key and only
        // 127.0.0.1.
        HttpInterceptorConfig.configure(new HashMap<>(Map.of("X-Key", "k1")), List.of("127.0.0.1"), result);
        assertSame(HttpConfig.client, clients.get(1));
        assertNotSame(clients.get(0), clients.get(1));
        fetch("http://127.0.0.1:" + port + "/");
        fetch("http://localhost:" + port + "/");
        server.stop(0);
        // HttpServer turns header names to an upper-case first letter and lower case after it,
        // hence X-key and X-old.
        assertTrue(requests.get(0), requests.get(0).contains("X-key=[k1]"));
        assertFalse(requests.get(0), requests.get(0).contains("X-old"));
        // localhost is no longer listed, so the request to it carries no X-Key.
        assertFalse(requests.get(1), requests.get(1).contains("X-key"));
    }

    /** A MotionEvent at time 1500 ms from source, one pointer (ids 0, 2, 4...) per x, all at y 20. */
    private static MotionEvent event(int action, int tool, int source, int buttons, float... xs) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i * 2;
            props[i].toolType = tool;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 20;
            coords[i].pressure = 1;
            // A vertical scroll of 1 on every pointer, which only the scroll test reads.
            coords[i].setAxisValue(MotionEvent.AXIS_VSCROLL, 1);
        }
        return MotionEvent.obtain(0, 1500, action, xs.length, props, coords, 0, buttons, 1, 1, 0, 0, source, 0);
    }

    /** Dispatches the event and returns the packet the renderer got, read little-endian. */
    private ByteBuffer dispatch(MotionEvent event) {
        encoder.dispatchEvent(event, PointerEventEncoder.IDENTITY);
        List<ByteBuffer> packets = renderer.flutterJNI.packets;
        return packets.get(packets.size() - 1).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static long field(ByteBuffer packet, int record, int field) {
        // Each record is 36 eight-byte fields, 288 bytes; field 7 of record 1 starts at 1 * 288 +
        // 7 * 8 = 344.
        return packet.getLong(record * 288 + field * 8);
    }

    private static double real(ByteBuffer packet, int record, int field) {
        return packet.getDouble(record * 288 + field * 8);
    }

    @Test
    public void downAndMoveRecords() {
        ByteBuffer down = dispatch(event(MotionEvent.ACTION_DOWN, MotionEvent.TOOL_TYPE_FINGER, 0, 0, 10));
        assertEquals(288, down.limit());
        // Field 1 is the event time in microseconds, so 1500 ms gives 1_500_000; field 2 is the
        // change value, 4 for a down, as in pointerChangeForAction.
        assertEquals(1_500_000, field(down, 0, 1));
        assertEquals(4, field(down, 0, 2));
        assertEquals(0, field(down, 0, 3));
        assertEquals(1, field(down, 0, 5));
        // Fields 7 and 8 are the pointer's x and y as doubles, taken unchanged from the
        // coordinates under the identity matrix.
        assertEquals(10, real(down, 0, 7), 0);
        assertEquals(20, real(down, 0, 8), 0);
        ByteBuffer move = dispatch(event(MotionEvent.ACTION_MOVE, MotionEvent.TOOL_TYPE_FINGER, 0, 0, 10, 30));
        // A move with two pointers gives one record per pointer, 2 * 288 = 576 bytes.
        assertEquals(576, move.limit());
        assertEquals(5, field(move, 1, 2));
        assertEquals(17, field(move, 1, 5));
        assertEquals(30, real(move, 1, 7), 0);
        assertEquals((2 << 8) | 2, field(move, 0, 26));
        assertEquals((2 << 8) | 2, field(move, 1, 26));
    }

    @Test
    public void fingerUpReportsOthersThenUpThenExtraRecord() {
        int pointerUp = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        ByteBuffer up = dispatch(event(pointerUp, MotionEvent.TOOL_TYPE_FINGER, 0, 0, 10, 30));
        // Lifting the pointer at index 1 of 2 gives three records: a move for the pointer staying
        // down, the up for the lifted one, and a further record with change 2 for the same
        // pointer, its field 5 also 17.
        assertEquals(3 * 288, up.limit());
        assertEquals(5, field(up, 0, 2));
        assertEquals(1, field(up, 0, 26));
        assertEquals(1, field(up, 0, 5));
        assertEquals(6, field(up, 1, 2));
        assertEquals(17, field(up, 1, 5));
        assertEquals(2, field(up, 2, 2));
        assertEquals(17, field(up, 2, 5));
    }

    @Test
    public void scrollDeltas() {
        ByteBuffer scroll = dispatch(event(MotionEvent.ACTION_SCROLL, MotionEvent.TOOL_TYPE_MOUSE, 0, 0, 10));
        // ACTION_SCROLL maps to change 3; the vertical scroll of 1 becomes -48 in field 28.
        assertEquals(3, field(scroll, 0, 2));
        assertEquals(1, field(scroll, 0, 3));
        assertEquals(1, field(scroll, 0, 4));
        assertEquals(-48, real(scroll, 0, 28), 0);
    }

    @Test
    public void mousePanZoomKeepsStartUntilEnd() {
        int mouse = MotionEvent.TOOL_TYPE_MOUSE;
        // 8194 is InputDevice.SOURCE_MOUSE; a buttonless mouse down from it starts a pan/zoom with
        // change 7.
        ByteBuffer start = dispatch(event(MotionEvent.ACTION_DOWN, mouse, 8194, 0, 100));
        assertEquals(7, field(start, 0, 2));
        assertEquals(4, field(start, 0, 3));
        ByteBuffer pan = dispatch(event(MotionEvent.ACTION_MOVE, mouse, 8194, 0, 130));
        assertEquals(8, field(pan, 0, 2));
        // The pan keeps x at the start position 100 and carries the offset, 130 - 100 = 30, in
        // field 29.
        assertEquals(100, real(pan, 0, 7), 0);
        assertEquals(30, real(pan, 0, 29), 0);
        ByteBuffer end = dispatch(event(MotionEvent.ACTION_UP, mouse, 8194, 0, 130));
        assertEquals(9, field(end, 0, 2));
        // Ending the pan/zoom clears the start position kept for the pointer.
        assertTrue(encoder.pointerStartPositions.isEmpty());
        // A press with a button is a plain mouse down, not a pan/zoom.
        assertEquals(4, field(dispatch(event(MotionEvent.ACTION_DOWN, mouse, 8194, 1, 100)), 0, 2));
    }

    @Test
    public void trackedEventIsKeptInSharedQueue() {
        PointerEventEncoder tracking = new PointerEventEncoder(renderer, true);
        // Two encoders hold the same queue object, so tracked events from either end up in one
        // place.
        assertSame(encoder.eventQueue, tracking.eventQueue);
        tracking.dispatchEvent(event(MotionEvent.ACTION_DOWN, MotionEvent.TOOL_TYPE_FINGER, 0, 0, 10), PointerEventEncoder.IDENTITY);
        // Field 0 of the first record is the id under which the event is kept; the renderer is new
        // for each test, so get(0) is this dispatch's packet.
        long id = renderer.flutterJNI.packets.get(0).order(ByteOrder.LITTLE_ENDIAN).getLong(0);
        assertNotEquals(0, id);
        assertEquals(1500, tracking.eventQueue.eventMap.get(id).getEventTime());
        assertTrue(tracking.eventQueue.idQueue.contains(id));
    }

    @Test
    public void pointerChangeForAction() {
        // Indexed by MotionEvent action codes 0 to 9; OUTSIDE (4) and HOVER_ENTER (9) have no
        // change and give -1.
        int[] changes = {4, 6, 5, 0, -1, 4, 6, 3, 3, -1};
        for (int action = 0; action < changes.length; action++) {
            assertEquals("action " + action, changes[action], PointerEventEncoder.getPointerChangeForAction(action));
        }
    }

    @Test
    public void arrayTypeEqualsHashAndString() throws Exception {
        GenericArrayType listArray = (GenericArrayType) getClass().getDeclaredField("lists").getGenericType();
        ArrayTypeImpl type = new ArrayTypeImpl(listArray.getGenericComponentType());
        // Equal to the reflected GenericArrayType with the same component, with a hash equal to
        // the component's, but not equal to the raw class List[].
        assertEquals(type, listArray);
        assertEquals(listArray.getGenericComponentType().hashCode(), type.hashCode());
        assertNotEquals(type, List[].class);
        assertEquals("java.lang.String[]", new ArrayTypeImpl(String.class).toString());
    }

    @Test
    public void parcelableDescribesNoContents() {
        assertEquals(0, new AbstractParcelable() { }.describeContents());
    }

    @Test
    public void stopDeactivatesController() {
        ClientController controller = new ClientController();
        new StopListener(controller).onStop();
        assertFalse(controller.isActive());
    }
}
