package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Flutter engine's binary messenger. It routes what the Dart side sends on a
 * channel to the handler that the Java side set for it, with the reply back, and hands what the
 * Java side sends to the Dart side's receiver. Messages travel as objects; the engine's codec is
 * not rebuilt.
 */
public final class BinaryMessenger {
    /** One end of a channel. reply may be null when the sender wants no answer. */
    public interface Handler {
        void onMessage(String channel, Object message, MethodChannel.Result reply);
    }

    private final Map<String, Handler> handlers = new HashMap<>();
    /** The Dart side: gets every message the Java side sends. */
    public Handler dart;

    public void setMessageHandler(String channel, Handler handler) {
        handlers.put(channel, handler);
    }

    /** From the Java side to the Dart side. */
    public void send(String channel, Object message, MethodChannel.Result reply) {
        if (dart != null) {
            dart.onMessage(channel, message, reply);
        }
    }

    /** From the Dart side to the Java side. A channel that nobody handles answers not implemented. */
    public void fromDart(String channel, Object message, MethodChannel.Result reply) {
        Handler handler = handlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
        } else {
            handler.onMessage(channel, message, reply);
        }
    }
}
