package unnamed;

/** Stand-in for Kotlin's string concatenation. */
public final class i90 {
    private i90() {}

    public static String n(String a, Object b) {
        return a + b;
    }
}
