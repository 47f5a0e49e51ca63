package unnamed;

/** Stand-in for Kotlin's Pair. */
public final class t70 {
    public final Object h;
    public final Object i;

    public t70(Object first, Object second) {
        this.h = first;
        this.i = second;
    }
}
