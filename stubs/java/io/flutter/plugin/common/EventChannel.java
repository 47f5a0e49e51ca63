package io.flutter.plugin.common;

/**
 * Stand-in for the Flutter event channel: the Dart side's "listen" and "cancel" calls reach the
 * stream handler, and the events come back on the same channel.
 */
public final class EventChannel {
    /** Told when the Dart side starts and stops listening. */
    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    /** Where the events go. */
    public interface EventSink {
        void success(Object event);
    }

    private final BinaryMessenger messenger;
    private final String name;

    public EventChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setStreamHandler(StreamHandler handler) {
        messenger.setMessageHandler(name, (channel, message, reply) -> {
            MethodCall call = (MethodCall) message;
            if ("listen".equals(call.method)) {
                // Each event goes to the Dart side on this channel.
                handler.onListen(call.arguments, event -> messenger.send(name, event, null));
            } else if ("cancel".equals(call.method)) {
                handler.onCancel(call.arguments);
            } else {
                reply.notImplemented();
                return;
            }
            reply.success(null);
        });
    }
}
