/*
 * Rebuilds parcelled objects in one of two ways. Kind 0 checks that no parent state was written
 * and returns the single shared empty-state instance. Any other kind reads a safe-parcel object
 * field by field into a new holder, and newArray follows the same split.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.Feature;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

/**
 * Parcel creator selected by kind: 0 restores SavedStateBase.EMPTY_STATE (a saved state with no
 * parent state), 24 reads a ParcelableBundleHolder's fields 1 to 4.
 */
public final class ParcelCreator implements Parcelable.ClassLoaderCreator {
    public final byte kind;

    public ParcelCreator(byte kind) {
        this.kind = kind;
    }

    @Override
    public Object createFromParcel(Parcel in) {
        return createFromParcel(in, null);
    }

    @Override
    public Object createFromParcel(Parcel in, ClassLoader loader) {
        // A non-null parent state is rejected because the shared empty instance cannot hold one.
        if (this.kind == 0) {
            if (in.readParcelable(loader) != null) {
                throw new IllegalStateException("superState must be null");
            }
            return SavedStateBase.EMPTY_STATE;
        }
        ParcelableBundleHolder holder = new ParcelableBundleHolder();
        // Reads the object header and returns its end position, and fields are read until the data
        // position reaches it.
        int end = SafeParcelReader.validateObjectHeader(in);
        while (in.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(in);
            switch (SafeParcelReader.getFieldId(header)) {
                case 1:
                    holder.extras = SafeParcelReader.createBundle(in, header);
                    break;
                case 2:
                    holder.items = SafeParcelReader.createTypedArray(in, header, Feature.CREATOR);
                    break;
                case 3:
                    holder.version = SafeParcelReader.readInt(in, header);
                    break;
                case 4:
                    holder.payload = SafeParcelReader.createParcelable(in, header, com.google.android.gms.common.internal.ConnectionTelemetryConfiguration.CREATOR);
                    break;
                // Unrecognized field ids are skipped by their header size, and fields that are
                // absent keep the holder's defaults.
                default:
                    SafeParcelReader.skipUnknownField(in, header);
            }
        }
        // Fails if reading ran past the object's declared end.
        SafeParcelReader.ensureAtEnd(in, end);
        return holder;
    }

    @Override
    public Object[] newArray(int size) {
        return this.kind == 0 ? new SavedStateBase[size] : new ParcelableBundleHolder[size];
    }
}
