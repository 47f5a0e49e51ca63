package unnamed;

/**
 * Stand-in for the Flutter event channel: the Dart side's "listen" and "cancel" calls reach the
 * stream handler, and the events come back on the same channel.
 */
public final class k2 {
    private final q5 messenger;
    private final String name;

    public k2(q5 messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void B(rh handler) {
        messenger.setMessageHandler(name, (channel, message, reply) -> {
            k40 call = (k40) message;
            if ("listen".equals(call.a)) {
                handler.onListen(call.b, new qh(messenger, name));
            } else if ("cancel".equals(call.a)) {
                handler.onCancel(call.b);
            } else {
                reply.a();
                return;
            }
            reply.c(null);
        });
    }
}
