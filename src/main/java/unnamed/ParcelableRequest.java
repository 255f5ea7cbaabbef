/*
 * Parcelable request bundling two required key specs, an optional label, two flags, a count, and
 * extras and options that are never null after construction. Equality and hashing cover the same
 * eight fields, and writeToParcel writes them as numbered safe-parcel fields inside one object,
 * with CREATOR registered as the Parcelable creator.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;

import java.util.Arrays;

public final class ParcelableRequest extends AbstractSafeParcelable {
    public static final Parcelable.Creator<ParcelableRequest> CREATOR = new TrafficRecordCreator((byte) 8);
    public final boolean active;
    public final int count;
    public final boolean enabled;
    public final RequestExtras extras;
    public final String label;
    public final RequestOptions options;
    public final PrimaryKeySpec primaryKey;
    public final SecondaryKeySpec secondaryKey;

    public ParcelableRequest(PrimaryKeySpec primaryKey, SecondaryKeySpec secondaryKey, String label, boolean enabled, int count, RequestExtras extras, RequestOptions options, boolean active) {
        // A null primary or secondary key fails here, so both keys are never null afterward.
        com.google.android.gms.common.internal.Preconditions.checkNotNull(primaryKey);
        this.primaryKey = primaryKey;
        com.google.android.gms.common.internal.Preconditions.checkNotNull(secondaryKey);
        this.secondaryKey = secondaryKey;
        this.label = label;
        this.enabled = enabled;
        this.count = count;
        // Missing extras and options are replaced by default instances, so equals, hashCode and
        // the parcel always see non-null values for these two.
        this.extras = extras == null ? new RequestExtras(false, (String) null, (String) null) : extras;
        this.options = options == null ? new RequestOptions((String) null, false) : options;
        this.active = active;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj instanceof ParcelableRequest) {
            ParcelableRequest other = (ParcelableRequest) obj;
            if (SharedHelpers.equalsNullSafe(this.primaryKey, other.primaryKey) && SharedHelpers.equalsNullSafe(this.secondaryKey, other.secondaryKey) && SharedHelpers.equalsNullSafe(this.extras, other.extras) && SharedHelpers.equalsNullSafe(this.options, other.options) && SharedHelpers.equalsNullSafe(this.label, other.label) && this.enabled == other.enabled && this.count == other.count && this.active == other.active) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Hashes exactly the fields equals compares, with primitives boxed, so equal requests get
        // equal hash codes.
        return Arrays.hashCode(new Object[]{this.primaryKey, this.secondaryKey, this.extras, this.options, this.label, Boolean.valueOf(this.enabled), Integer.valueOf(this.count), Boolean.valueOf(this.active)});
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        int activeValue;
        // The returned start position must be passed to endObject after the last field to close
        // the object.
        int start = ParcelWriter.beginObject(parcel, 20293);
        // Field ids 1 to 8 tag each value, and a reader has to use the same id for the same field.
        ParcelWriter.writeParcelable(parcel, 1, this.primaryKey, i);
        ParcelWriter.writeParcelable(parcel, 2, this.secondaryKey, i);
        ParcelWriter.writeString(parcel, 3, this.label);
        // Each primitive field gets a header with its id and a size of 4 bytes, then its value as
        // an int; booleans are written as 1 or 0.
        ParcelWriter.writeHeader(parcel, 4, 4);
        parcel.writeInt(this.enabled ? 1 : 0);
        ParcelWriter.writeHeader(parcel, 5, 4);
        parcel.writeInt(this.count);
        ParcelWriter.writeParcelable(parcel, 6, this.extras, i);
        ParcelWriter.writeParcelable(parcel, 7, this.options, i);
        ParcelWriter.writeHeader(parcel, 8, 4);
        if (this.active) {
            activeValue = 1;
        } else {
            activeValue = 0;
        }
        parcel.writeInt(activeValue);
        ParcelWriter.endObject(parcel, start);
    }
}
