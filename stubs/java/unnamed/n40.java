package unnamed;

/** Stand-in for the Flutter method call handler. */
public interface n40 {
    void onMethodCall(k40 call, o40 result);
}
