/*
 * Carries one boolean through a Parcel: writeToParcel wraps a single int field in a header, and
 * CREATOR is the type's Parcelable creator.
 */
package unnamed;

import android.os.Parcel;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import android.os.Parcelable;

public final class BooleanParcelable extends AbstractSafeParcelable {
    public static final Parcelable.Creator<BooleanParcelable> CREATOR = new BooleanParcelableCreator((byte) 4);
    public final boolean value;

    public BooleanParcelable(boolean value) {
        this.value = value;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // Throws NullPointerException early when dest is null.
        dest.getClass();
        int start = ParcelWriter.beginHeader(dest, 20293);
        // Field number 1 with a 4-byte size; true is written as 1 and false as 0.
        ParcelWriter.writeFieldHeader(dest, 1, 4);
        dest.writeInt(this.value ? 1 : 0);
        // The offset returned by beginHeader is handed back here, so the two calls must stay
        // paired around the field writes.
        ParcelWriter.finishHeader(dest, start);
    }
}
