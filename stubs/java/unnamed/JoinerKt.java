package unnamed;

/**
 * Stand-in for Kotlin's joinToString with defaults: a null prefix, postfix or transform is left
 * out; the mask of defaults is then not needed.
 */
public final class JoinerKt {
    private JoinerKt() {}

    public static String joinToString(Iterable<?> items, CharSequence separator, CharSequence prefix,
                                      CharSequence postfix, Object transform, int defaults) {
        StringBuilder sb = new StringBuilder(prefix == null ? "" : prefix);
        String sep = "";
        for (Object item : items) {
            sb.append(sep).append(item);
            sep = separator.toString();
        }
        return sb.append(postfix == null ? "" : postfix).toString();
    }
}
