package unnamed;

/** Stand-in for the Flutter embedding's permission result listener. */
public interface u80 {
    boolean onRequestPermissionsResult(int code, String[] permissions, int[] results);
}
