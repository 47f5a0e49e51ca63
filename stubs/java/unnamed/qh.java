package unnamed;

/** Stand-in for the Flutter event channel's sink: each event goes to the Dart side on its channel. */
public final class qh implements ph {
    private final q5 messenger;
    private final String name;

    qh(q5 messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    @Override
    public void a(Object event) {
        messenger.send(name, event, null);
    }
}
