/*
 * Wraps one boolean as a parcelable value: two specs are equal exactly when their flags match.
 * writeToParcel stores the flag as the int 1 or 0, written between a begun and an ended object.
 * Reading back goes through CREATOR.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;

/**
 * Password sign-in options of a sign-in request: whether passwords are offered.
 */
public final class PrimaryKeySpec extends AbstractSafeParcelable {
    public static final Parcelable.Creator<PrimaryKeySpec> CREATOR = new SignInOptionsCreator((byte) 0);

    public final boolean supported;

    public PrimaryKeySpec(boolean supported) {
        this.supported = supported;
    }

    @Override
    public final boolean equals(Object other) {
        return other instanceof PrimaryKeySpec && supported == ((PrimaryKeySpec) other).supported;
    }

    @Override
    public final int hashCode() {
        return Boolean.hashCode(supported);
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        // The start position is kept for endObject, which is called after the flag is written.
        int start = ParcelWriter.beginObject(parcel, 20293);
        ParcelWriter.writeHeader(parcel, 1, 4);
        parcel.writeInt(supported ? 1 : 0);
        ParcelWriter.endObject(parcel, start);
    }
}
