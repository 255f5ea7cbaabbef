/*
 * Parcelable pair of KeyPart values, equal when both parts match null-safely and written as two
 * byte fields.
 */
package unnamed;

import android.os.Parcel;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import android.os.Parcelable;

import java.util.Arrays;

public final class TwoKeyPair extends AbstractSafeParcelable {
    public static final Parcelable.Creator<TwoKeyPair> CREATOR = new TwoKeyPairCreator((byte) 20);
    public final KeyPart first;
    public final KeyPart second;

    public TwoKeyPair(KeyPart first, KeyPart second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public final boolean equals(Object o) {
        if (!(o instanceof TwoKeyPair)) return false;
        TwoKeyPair other = (TwoKeyPair) o;
        return SharedHelpers.equalsNullSafe(this.first, other.first) 
            && SharedHelpers.equalsNullSafe(this.second, other.second);
    }

    @Override
    public final int hashCode() {
        // Hashing both parts together keeps hashCode consistent with equals, and Arrays.hashCode
        // accepts null parts.
        return Arrays.hashCode(new Object[] { this.first, this.second });
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        // The start position lets finishHeader close the object after both fields are written.
        int start = ParcelWriter.beginHeader(parcel, 20293);
        // Each part is serialized through toBytes as field 1 or 2; a null part is passed as a null
        // array instead of calling toBytes on it.
        ParcelWriter.writeBytes(parcel, 1, first != null ? first.toBytes() : null);
        ParcelWriter.writeBytes(parcel, 2, second != null ? second.toBytes() : null);
        ParcelWriter.finishHeader(parcel, start);
    }
}
