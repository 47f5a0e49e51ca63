package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for Kotlin's mapOf: a map of the pairs, in their order. */
public final class q30 {
    private q30() {}

    @SuppressWarnings("unchecked")
    public static <K, V> Map<K, V> I(t70[] pairs) {
        Map<K, V> map = new LinkedHashMap<>();
        for (t70 pair : pairs) {
            map.put((K) pair.h, (V) pair.i);
        }
        return map;
    }
}
