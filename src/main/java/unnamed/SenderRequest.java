/*
 * Carries an IntentSender launch request across a parcel: the sender, a fill-in intent, and the
 * flag mask and values, written and read back in the same fixed order.
 */
package unnamed;

import android.content.Intent;
import android.content.IntentSender;
import android.os.Parcel;
import android.os.Parcelable;

/** A request to start an IntentSender for a result, with its fill-in intent and flags. */
public final class SenderRequest implements Parcelable {
    public final IntentSender intentSender;
    public final Intent fillInIntent;
    public final int flagsMask;
    public final int flagsValues;

    public SenderRequest(IntentSender intentSender, Intent fillInIntent, int flagsMask, int flagsValues) {
        this.intentSender = intentSender;
        this.fillInIntent = fillInIntent;
        this.flagsMask = flagsMask;
        this.flagsValues = flagsValues;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here must match createFromParcel exactly, because the parcel holds only
        // values and no field names.
        dest.writeParcelable(this.intentSender, flags);
        dest.writeParcelable(this.fillInIntent, flags);
        dest.writeInt(this.flagsMask);
        dest.writeInt(this.flagsValues);
    }

    public static final Parcelable.Creator<SenderRequest> CREATOR = new Parcelable.Creator<SenderRequest>() {
        @Override
        public SenderRequest createFromParcel(Parcel in) {
            // Java evaluates constructor arguments left to right, so the two parcelables and then
            // the two ints are read in the order writeToParcel wrote them.
            return new SenderRequest(in.readParcelable(IntentSender.class.getClassLoader()),
                    in.readParcelable(Intent.class.getClassLoader()), in.readInt(), in.readInt());
        }

        @Override
        public SenderRequest[] newArray(int size) {
            return new SenderRequest[size];
        }
    };
}
