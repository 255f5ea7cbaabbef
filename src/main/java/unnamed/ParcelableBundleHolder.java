/*
 * Writes a bundle, a Feature array, an int version and a connection telemetry payload to a Parcel
 * as numbered fields 1 to 4, inside an object header that is opened first and closed last.
 */
package unnamed;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public final class ParcelableBundleHolder extends com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable {
    public static final Parcelable.Creator<ParcelableBundleHolder> CREATOR = new ParcelCreator((byte) 24);
    public Bundle extras;
    public com.google.android.gms.common.Feature[] items;
    public com.google.android.gms.common.internal.ConnectionTelemetryConfiguration payload;
    public int version;

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        int start = ParcelWriter.beginObjectHeader(out, 20293);
        ParcelWriter.writeBundle(out, 1, this.extras);
        ParcelWriter.writeTypedArray(out, 2, this.items, flags);
        int currentVersion = this.version;
        // The int is written inline, as a header for field 3 declaring 4 bytes followed by the
        // value itself.
        ParcelWriter.writeHeader(out, 3, 4);
        out.writeInt(currentVersion);
        ParcelWriter.writeParcelable(out, 4, this.payload, flags);
        ParcelWriter.finishObjectHeader(out, start);
    }
}
