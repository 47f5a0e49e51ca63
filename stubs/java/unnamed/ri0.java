package unnamed;

/** Stand-in for Kotlin's string take and isBlank. */
public final class ri0 {
    private ri0() {}

    public static String y0(int n, String s) {
        return s.substring(0, Math.min(n, s.length()));
    }

    public static boolean o0(CharSequence s) {
        return s.chars().allMatch(Character::isWhitespace);
    }
}
