/*
 * Wraps a single boolean flag as a safe-parcelable value that is compared and hashed by that flag
 * alone and written to a parcel as one four-byte field.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;

/**
 * ID-token sign-in options of a sign-in request: whether ID tokens are offered.
 */
public final class SecondaryKeySpec extends AbstractSafeParcelable {
    public static final Parcelable.Creator<SecondaryKeySpec> CREATOR = new SignInOptionsCreator((byte) 1);

    public final boolean supported;

    public SecondaryKeySpec(boolean supported) {
        this.supported = supported;
    }

    @Override
    public final boolean equals(Object other) {
        return other instanceof SecondaryKeySpec && supported == ((SecondaryKeySpec) other).supported;
    }

    @Override
    public final int hashCode() {
        return Boolean.hashCode(supported);
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int start = ParcelWriter.beginObject(parcel, 20293);
        // Field 1 is declared as four bytes long, which matches the single int the flag is written
        // as: 1 for true, 0 for false.
        ParcelWriter.writeHeader(parcel, 1, 4);
        parcel.writeInt(supported ? 1 : 0);
        ParcelWriter.endObject(parcel, start);
    }
}
