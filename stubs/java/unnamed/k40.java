package unnamed;

import java.util.Map;

/** Stand-in for the Flutter method call: the method's name and its arguments. */
public final class k40 {
    public final String a;
    public final Object b;

    public k40(String method, Object arguments) {
        this.a = method;
        this.b = arguments;
    }

    /** One named argument of a map of arguments, or null when there are none. */
    public Object a(String key) {
        return b == null ? null : ((Map<?, ?>) b).get(key);
    }
}
