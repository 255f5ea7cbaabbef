/*
 * Turns one safe-parcel object into one of four option types, chosen by kind. createFromParcel
 * first collects fields 1 to 3 up to the object's end and only then builds the type. newArray
 * gives an array of the same type.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

/**
 * Reads the sign-in request's option parcels back (kind 0 PrimaryKeySpec, 1 SecondaryKeySpec, 2
 * RequestExtras, 3 RequestOptions): field 1 is the supported flag, fields 2 and 3 the strings.
 */
public final class SignInOptionsCreator implements Parcelable.Creator {
    public final byte kind;

    public SignInOptionsCreator(byte kind) {
        this.kind = kind;
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        // validateObjectHeader returns the position where this object ends, and the loop reads
        // fields only up to that position.
        int end = SafeParcelReader.validateObjectHeader(parcel);
        // A field missing from the parcel keeps this default: false for the flag, null for each
        // string.
        boolean supported = false;
        String second = null;
        String third = null;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
                case 1:
                    supported = SafeParcelReader.readBoolean(parcel, header);
                    break;
                case 2:
                    second = SafeParcelReader.createString(parcel, header);
                    break;
                case 3:
                    third = SafeParcelReader.createString(parcel, header);
                    break;
                default:
                    // Fields with other ids are skipped by the size in their header, so they do
                    // not stop the loop.
                    SafeParcelReader.skipUnknownField(parcel, header);
            }
        }
        // Throws unless the reads ended exactly at end.
        SafeParcelReader.ensureAtEnd(parcel, end);
        // Kinds 0 and 1 keep only the flag and kind 2 keeps all three fields. Any other kind, 3
        // included, builds RequestOptions from field 2 and the flag and drops field 3.
        switch (kind) {
            case 0:
                return new PrimaryKeySpec(supported);
            case 1:
                return new SecondaryKeySpec(supported);
            case 2:
                return new RequestExtras(supported, second, third);
            default:
                return new RequestOptions(second, supported);
        }
    }

    @Override
    public final Object[] newArray(int size) {
        // The kind-to-type mapping matches createFromParcel, so any kind above 2 gives a
        // RequestOptions array.
        switch (kind) {
            case 0:
                return new PrimaryKeySpec[size];
            case 1:
                return new SecondaryKeySpec[size];
            case 2:
                return new RequestExtras[size];
            default:
                return new RequestOptions[size];
        }
    }
}
