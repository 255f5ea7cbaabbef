/*
 * Base Parcelable saved state that wraps a parent state, with EMPTY_STATE standing in for an
 * absent parent. Reading from a parcel turns null into EMPTY_STATE, while the public constructor
 * turns EMPTY_STATE back into null.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

public abstract class SavedStateBase implements Parcelable {
    public final Parcelable superState;

    public SavedStateBase() {
        this.superState = null;
    }

    public SavedStateBase(Parcel parcel, ClassLoader classLoader) {
        Parcelable parcelable = parcel.readParcelable(classLoader);
        // A null parent read from the parcel becomes EMPTY_STATE, never null.
        this.superState = parcelable == null ? EMPTY_STATE : parcelable;
    }

    public SavedStateBase(Parcelable superState) {
        if (superState == null) {
            // Null is rejected here; callers with no parent state pass EMPTY_STATE, which is then
            // stored as null.
            ThrowHelper.throwIllegalArgumentMessage("superState must not be null");
            throw null;
        }
        this.superState = superState == EMPTY_STATE ? null : superState;
    }

    @Override // android.os.Parcelable
    public final int describeContents() {
        return 0;
    }

    @Override // android.os.Parcelable
    public void writeToParcel(Parcel parcel, int i) {
        // Writes superState, which is null after the no-argument constructor or an EMPTY_STATE
        // argument.
        parcel.writeParcelable(this.superState, i);
    }

    public static final EmptySavedState EMPTY_STATE = new EmptySavedState();
    public static final Parcelable.Creator<SavedStateBase> CREATOR = new ParcelCreator((byte) 0);
}
