package unnamed;

/** A model that can be written to a Parcel. */
public interface ParcelableModel {
    int describeContents();
}
