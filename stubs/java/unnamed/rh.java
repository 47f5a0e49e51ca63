package unnamed;

/** Stand-in for the Flutter event channel's stream handler. */
public interface rh {
    void onListen(Object arguments, ph events);

    void onCancel(Object arguments);
}
