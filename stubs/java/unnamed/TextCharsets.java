package unnamed;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/** Stand-in for Kotlin's Charsets.UTF_8. */
public final class TextCharsets {
    public static final Charset CHARSET = StandardCharsets.UTF_8;
}
