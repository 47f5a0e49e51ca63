package io.flutter.embedding.engine.renderer;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Flutter renderer. Its flutterJNI keeps each pointer packet handed to the engine,
 * the first position bytes of the buffer, so that a caller can read them.
 */
public final class FlutterRenderer {
    public final FlutterJNI flutterJNI = new FlutterJNI();

    public static final class FlutterJNI {
        public final List<ByteBuffer> packets = new ArrayList<>();

        public void dispatchPointerDataPacket(ByteBuffer buffer, int position) {
            packets.add(buffer.duplicate().limit(position).position(0));
        }
    }
}
