/*
 * A base for parcelable models that fixes describeContents at 0, made final so subclasses cannot
 * override it.
 */
package unnamed;

public abstract class AbstractParcelable implements ParcelableModel {
    @Override
    public final int describeContents() {
        return 0;
    }
}
