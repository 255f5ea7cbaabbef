/*
 * Rebuilds a TwoKeyPair from a safe-parcel object. It reads the object header to learn where the
 * object ends, walks the field headers up to that point keeping fields 1 and 2 as byte arrays, and
 * wraps each array that was present in a KeyPart.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

/**
 * Reads a TwoKeyPair back from the fields TwoKeyPair.writeToParcel writes: 1 and 2 as byte arrays,
 * either one absent for a null part. Unknown fields are skipped.
 */
public final class TwoKeyPairCreator implements Parcelable.Creator<TwoKeyPair> {
    public final byte kind;

    public TwoKeyPairCreator(byte kind) {
        this.kind = kind;
    }

    @Override
    public final TwoKeyPair createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        byte[] first = null;
        byte[] second = null;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            // Fields can arrive in any order; if an id repeats, the later copy overwrites the
            // earlier one.
            switch (SafeParcelReader.getFieldId(header)) {
                case 1:
                    first = SafeParcelReader.createByteArray(parcel, header);
                    break;
                case 2:
                    second = SafeParcelReader.createByteArray(parcel, header);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(parcel, header);
            }
        }
        // Throws when the reads did not stop exactly at the object's end, so a wrong field length
        // fails here instead of shifting the next read.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new TwoKeyPair(first == null ? null : new KeyPart(first), second == null ? null : new KeyPart(second));
    }

    @Override
    public final TwoKeyPair[] newArray(int size) {
        return new TwoKeyPair[size];
    }
}
