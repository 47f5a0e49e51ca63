package unnamed;

/** Stand-in for the Flutter method channel: method calls by name over one messenger channel. */
public final class p40 {
    private final q5 messenger;
    private final String name;

    public p40(q5 messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    /** Sets the handler that answers the Dart side's calls on this channel. */
    public void b(n40 handler) {
        messenger.setMessageHandler(name, (channel, message, reply) -> handler.onMethodCall((k40) message, reply));
    }

    /** Calls a method on the Dart side; callback may be null. */
    public void a(String method, Object arguments, o40 callback) {
        messenger.send(name, new k40(method, arguments), callback);
    }
}
