package unnamed;

import com.google.gson.internal.GsonTypes;

import java.lang.reflect.Type;

/** Stand-in for the bundled Gson's type helpers, handing on to Gson's own. */
public final class TypeUtils {
    private TypeUtils() {}

    public static Type canonicalize(Type type) {
        return GsonTypes.canonicalize(type);
    }

    public static boolean typesEqual(Type a, Type b) {
        return GsonTypes.equals(a, b);
    }

    public static String typeToString(Type type) {
        return GsonTypes.typeToString(type);
    }
}
