/*
 * A GenericArrayType whose component type is canonicalized through GsonTypes when the object is
 * built. equals accepts any GenericArrayType and compares through GsonTypes, hashCode uses the
 * component type, and toString appends [] to that type's name.
 */
package unnamed;

import java.io.Serializable;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Type;
import java.util.Objects;

import com.google.gson.internal.GsonTypes;

public final class ArrayTypeImpl implements GenericArrayType, Serializable {
    public final Type componentType;

    public ArrayTypeImpl(Type type) {
        Objects.requireNonNull(type);
        // A null type fails at requireNonNull before it is canonicalized.
        this.componentType = GsonTypes.canonicalize(type);
    }

    @Override
    public Type getGenericComponentType() {
        return this.componentType;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof GenericArrayType)) {
            return false;
        }
        return GsonTypes.equals(this, (GenericArrayType) other);
    }

    @Override
    public int hashCode() {
        return getGenericComponentType().hashCode();
    }

    @Override
    public String toString() {
        return GsonTypes.typeToString(getGenericComponentType()) + "[]";
    }
}
