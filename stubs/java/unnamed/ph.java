package unnamed;

/** Stand-in for the Flutter event sink. */
public interface ph {
    void a(Object event);
}
