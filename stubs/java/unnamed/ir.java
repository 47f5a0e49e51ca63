package unnamed;

/** Stand-in for Google Play services' client: the services version it needs. */
public final class ir {
    public static final int a = 12451000;
}
