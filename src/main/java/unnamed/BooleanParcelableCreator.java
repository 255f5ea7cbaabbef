/*
 * Rebuilds parcelables from the safe-parcel format. createFromParcel reads fields up to the end
 * offset given by the header and keeps field 1 as a boolean only for kind 4. It skips every other
 * field, then checks that reading stopped exactly at that end.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

/** Reads the safe-parcel form back: kind 4 a BooleanParcelable, kind 24 a ParcelableData. */
public final class BooleanParcelableCreator implements Parcelable.Creator {
    public final byte kind;

    public BooleanParcelableCreator(byte kind) {
        this.kind = kind;
    }

    @Override
    public Object createFromParcel(Parcel in) {
        int end = SafeParcelReader.validateObjectHeader(in);
        boolean value = false;
        while (in.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(in);
            if (this.kind == 4 && SafeParcelReader.getFieldId(header) == 1) {
                value = SafeParcelReader.readBoolean(in, header);
            } else {
                SafeParcelReader.skipUnknownField(in, header);
            }
        }
        SafeParcelReader.ensureAtEnd(in, end);
        // Any kind other than 4 yields a ParcelableData and ignores all fields; a kind 4 parcel
        // without field 1 gives false.
        return this.kind == 4 ? new BooleanParcelable(value) : new ParcelableData();
    }

    @Override
    public Object[] newArray(int size) {
        return this.kind == 4 ? new BooleanParcelable[size] : new ParcelableData[size];
    }
}
