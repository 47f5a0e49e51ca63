package unnamed;

import java.util.Objects;

/** Stand-in for Kotlin's null-safe equals. */
public final class StringUtilsKt {
    private StringUtilsKt() {}

    public static boolean areEqual(Object a, Object b) {
        return Objects.equals(a, b);
    }
}
