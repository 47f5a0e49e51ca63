package unnamed;

/** Stand-in for the Flutter engine: its Dart executor's messenger carries the platform channels. */
public final class EngineHandle {
    public final Executor executor = new Executor();

    public static final class Executor {
        public final q5 messenger = new q5();
    }
}
