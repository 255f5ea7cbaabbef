/*
 * Parcelable wrapper around a single long, written as safe-parcel field 1 and compared by that
 * value alone.
 */
package unnamed;

import android.os.Parcel;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import android.os.Parcelable;

import java.util.Arrays;

public final class LongValueParcelable extends AbstractSafeParcelable {
    public static final Parcelable.Creator<LongValueParcelable> CREATOR = new TrafficRecordCreator((byte) 19);
    public final long value;

    public LongValueParcelable(long value) {
        this.value = Long.valueOf(value);
    }

    @Override
    public final boolean equals(Object o) {
        if (!(o instanceof LongValueParcelable)) return false;
        LongValueParcelable other = (LongValueParcelable) o;
        return value == other.value;
    }

    @Override
    public final int hashCode() {
        // Hashes the same long that equals compares, so equal instances hash alike.
        return Arrays.hashCode(new Object[] { Long.valueOf(value) });
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        // The header start position is kept so finishHeader can close the object after the field
        // is written.
        int start = ParcelWriter.beginHeader(parcel, 20293);
        // The declared field length 8 matches the eight bytes that parcel.writeLong appends.
        ParcelWriter.writeFieldHeader(parcel, 1, 8);
        parcel.writeLong(value);
        ParcelWriter.finishHeader(parcel, start);
    }
}
