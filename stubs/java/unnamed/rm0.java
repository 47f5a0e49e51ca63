package unnamed;

/** Stand-in for Kotlin's Unit. */
public final class rm0 {
    public static final rm0 a = new rm0();

    private rm0() {}
}
