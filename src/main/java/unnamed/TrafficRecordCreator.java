/*
 * Parcelable.Creator serving several safe-parcel types, chosen by kind. createFromParcel validates
 * the object header to learn where the object ends. It then loops, reading a field header and
 * dispatching on its id until the position reaches that end. It builds the value and checks that
 * reading stopped exactly there. newArray picks the array element type from the same kind.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

/**
 * Reads back the safe parcels whose writeToParcel writes these field ids: kind 4 TrafficRecord,
 * 8 ParcelableRequest, 11 ValidatedStringParcelable, 19 LongValueParcelable. Unknown fields are
 * skipped.
 */
public final class TrafficRecordCreator<T> implements Parcelable.Creator<T> {
    /**
     * Fixed at construction; createFromParcel and newArray both branch on it, and the cast to T
     * holds only if it matches the registered type.
     */
    public final byte kind;

    public TrafficRecordCreator(byte kind) {
        this.kind = kind;
    }

    @Override
    @SuppressWarnings("unchecked")
    public final T createFromParcel(Parcel parcel) {
        // End offset of this object's payload; every read loop below stops there.
        int end = SafeParcelReader.validateObjectHeader(parcel);
        Object result;
        switch (kind) {
            case 4: {
                // Each field starts at its default, so a parcel written without that field still
                // builds a record.
                int major = 0, minor = 0, patch = 0, count = 0, flags = 0;
                long timestamp = 0L, durationMs = 0L;
                String label = null, detail = null;
                // Reading stops at the object's end, not the parcel's end, so trailing data of an
                // enclosing object is left unread.
                while (parcel.dataPosition() < end) {
                    int header = SafeParcelReader.readHeader(parcel);
                    switch (SafeParcelReader.getFieldId(header)) {
                        case 1: major = SafeParcelReader.readInt(parcel, header); break;
                        case 2: minor = SafeParcelReader.readInt(parcel, header); break;
                        case 3: patch = SafeParcelReader.readInt(parcel, header); break;
                        case 4: timestamp = SafeParcelReader.readLong(parcel, header); break;
                        case 5: durationMs = SafeParcelReader.readLong(parcel, header); break;
                        case 6: label = SafeParcelReader.createString(parcel, header); break;
                        case 7: detail = SafeParcelReader.createString(parcel, header); break;
                        case 8: count = SafeParcelReader.readInt(parcel, header); break;
                        case 9: flags = SafeParcelReader.readInt(parcel, header); break;
                        // An unknown id such as 10 is skipped by the size its header carries, and
                        // the loop continues.
                        default: SafeParcelReader.skipUnknownField(parcel, header);
                    }
                }
                result = new TrafficRecord(major, minor, patch, timestamp, durationMs, label, detail, count, flags);
                break;
            }
            case 8: {
                PrimaryKeySpec primaryKey = null;
                SecondaryKeySpec secondaryKey = null;
                String label = null;
                boolean enabled = false, active = false;
                int count = 0;
                RequestExtras extras = null;
                RequestOptions options = null;
                while (parcel.dataPosition() < end) {
                    int header = SafeParcelReader.readHeader(parcel);
                    switch (SafeParcelReader.getFieldId(header)) {
                        // Nested safe parcels are read through their own creators, bounded by the
                        // length in their header.
                        case 1: primaryKey = SafeParcelReader.createParcelable(parcel, header, PrimaryKeySpec.CREATOR); break;
                        case 2: secondaryKey = SafeParcelReader.createParcelable(parcel, header, SecondaryKeySpec.CREATOR); break;
                        case 3: label = SafeParcelReader.createString(parcel, header); break;
                        case 4: enabled = SafeParcelReader.readBoolean(parcel, header); break;
                        case 5: count = SafeParcelReader.readInt(parcel, header); break;
                        case 6: extras = SafeParcelReader.createParcelable(parcel, header, RequestExtras.CREATOR); break;
                        case 7: options = SafeParcelReader.createParcelable(parcel, header, RequestOptions.CREATOR); break;
                        case 8: active = SafeParcelReader.readBoolean(parcel, header); break;
                        default: SafeParcelReader.skipUnknownField(parcel, header);
                    }
                }
                result = new ParcelableRequest(primaryKey, secondaryKey, label, enabled, count, extras, options, active);
                break;
            }
            case 11: {
                boolean requireValid = false;
                String value = null;
                while (parcel.dataPosition() < end) {
                    int header = SafeParcelReader.readHeader(parcel);
                    switch (SafeParcelReader.getFieldId(header)) {
                        case 1: requireValid = SafeParcelReader.readBoolean(parcel, header); break;
                        case 2: value = SafeParcelReader.createString(parcel, header); break;
                        default: SafeParcelReader.skipUnknownField(parcel, header);
                    }
                }
                // Here the constructor order differs from the ids: value (field 2) is passed
                // before requireValid (field 1).
                result = new ValidatedStringParcelable(value, requireValid);
                break;
            }
            // Every kind other than 4, 8 and 11, not just 19, lands here and reads a single long
            // from field 1.
            default: {
                long value = 0L;
                while (parcel.dataPosition() < end) {
                    int header = SafeParcelReader.readHeader(parcel);
                    if (SafeParcelReader.getFieldId(header) == 1) {
                        value = SafeParcelReader.readLong(parcel, header);
                    } else {
                        SafeParcelReader.skipUnknownField(parcel, header);
                    }
                }
                result = new LongValueParcelable(value);
                break;
            }
        }
        // Throws unless reading ended exactly at the object's end, for instance when a field's
        // declared size overran it.
        SafeParcelReader.ensureAtEnd(parcel, end);
        // Unchecked cast, correct only when this creator's kind matches the T it is registered
        // for.
        return (T) result;
    }

    @Override
    @SuppressWarnings("unchecked")
    public final T[] newArray(int size) {
        // Element types follow the same kind mapping as createFromParcel, default branch included.
        switch (kind) {
            case 4: return (T[]) new TrafficRecord[size];
            case 8: return (T[]) new ParcelableRequest[size];
            case 11: return (T[]) new ValidatedStringParcelable[size];
            default: return (T[]) new LongValueParcelable[size];
        }
    }
}
