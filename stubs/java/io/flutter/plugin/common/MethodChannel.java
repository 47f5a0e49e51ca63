package io.flutter.plugin.common;

/** Stand-in for the Flutter method channel: method calls by name over one messenger channel. */
public final class MethodChannel {
    /** The answer to a method call. */
    public interface Result {
        void success(Object result);

        void error(String code, String message, Object details);

        void notImplemented();
    }

    /** Answers the Dart side's calls on a channel. */
    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    /** Sets the handler that answers the Dart side's calls on this channel. */
    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setMessageHandler(name, (channel, message, reply) -> handler.onMethodCall((MethodCall) message, reply));
    }

    /** Calls a method on the Dart side; callback may be null. */
    public void invokeMethod(String method, Object arguments, Result callback) {
        messenger.send(name, new MethodCall(method, arguments), callback);
    }
}
