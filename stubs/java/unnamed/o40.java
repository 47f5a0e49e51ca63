package unnamed;

/** Stand-in for the Flutter method call result: success (c), error (b) or not implemented (a). */
public interface o40 {
    void c(Object result);

    void b(String code, String message, Object details);

    void a();
}
