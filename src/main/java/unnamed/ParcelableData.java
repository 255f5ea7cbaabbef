/*
 * Safe-parcelable type with no fields. writeToParcel emits only an object header, and CREATOR is a
 * shared BooleanParcelableCreator.
 */
package unnamed;

import android.os.Parcel;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import android.os.Parcelable;

public final class ParcelableData extends AbstractSafeParcelable {
    public static final Parcelable.Creator<ParcelableData> CREATOR = new BooleanParcelableCreator((byte) 24);

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // finishObjectHeader receives the value that beginObjectHeader returned; nothing is
        // written between them, so the object body is empty.
        int header = ParcelWriter.beginObjectHeader(dest, 20293);
        ParcelWriter.finishObjectHeader(dest, header);
    }
}
