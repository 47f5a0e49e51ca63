package unnamed;

/** Stand-in for Kotlin's null-safe equals. */
public final class dv {
    private dv() {}

    public static boolean a(Object a, Object b) {
        return StringUtilsKt.areEqual(a, b);
    }
}
