package unnamed;

import java.util.Arrays;
import java.util.List;

/** Stand-in for Kotlin's listOf. */
public final class c9 {
    private c9() {}

    public static <T> List<T> S(T[] items) {
        return Arrays.asList(items);
    }
}
