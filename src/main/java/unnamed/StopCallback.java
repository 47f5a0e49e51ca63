package unnamed;

/** Told when a client stops. */
public interface StopCallback {
    void onStop();
}
