/*
 * Safe-parcel value holding a string and a flag, where a true flag makes the constructor reject a
 * null string. Equality and hash use both fields. writeToParcel writes the flag as field 1 and the
 * string as field 2 inside one object header.
 */
package unnamed;

import android.os.Parcel;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import android.os.Parcelable;

import java.util.Arrays;

public final class ValidatedStringParcelable extends AbstractSafeParcelable {
    public static final Parcelable.Creator<ValidatedStringParcelable> CREATOR = new TrafficRecordCreator((byte) 11);
    public final boolean requireValid;
    public final String value;

    public ValidatedStringParcelable(String value, boolean requireValid) {
        // With requireValid false a null value is accepted and kept.
        if (requireValid) {
            com.google.android.gms.common.internal.Preconditions.checkNotNull(value);
        }
        this.requireValid = requireValid;
        this.value = value;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ValidatedStringParcelable)) {
            return false;
        }
        ValidatedStringParcelable it = (ValidatedStringParcelable) other;
        return this.requireValid == it.requireValid && SharedHelpers.bothNullOrEqual(this.value, it.value);
    }

    @Override
    public final int hashCode() {
        // Hashes the boxed flag and the string together; a null string is allowed here.
        return Arrays.hashCode(new Object[]{Boolean.valueOf(this.requireValid), this.value});
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        // The position returned here is handed to endObject, so the two calls must bracket every
        // field write.
        int header = ParcelWriter.beginObject(out, 20293);
        // Field 1 is declared as 4 bytes, matching the single int written next for the flag.
        ParcelWriter.writeHeader(out, 1, 4);
        out.writeInt(this.requireValid ? 1 : 0);
        ParcelWriter.writeString(out, 2, this.value);
        ParcelWriter.endObject(out, header);
    }
}
