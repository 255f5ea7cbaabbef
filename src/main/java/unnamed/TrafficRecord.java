/*
 * A parcelable record of three version numbers, a timestamp and a duration, two strings and two
 * integer counters. It is written in the safe-parcel field format, one numbered field per value,
 * and its CREATOR is a TrafficRecordCreator.
 */
package unnamed;

import android.os.Parcel;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import android.os.Parcelable;

public final class TrafficRecord extends AbstractSafeParcelable {
    public static final Parcelable.Creator<TrafficRecord> CREATOR = new TrafficRecordCreator((byte) 4);
    public final int count;
    public final int flags;
    public final String label;
    public final String detail;
    public final long timestamp;
    public final long durationMs;
    public final int major;
    public final int minor;
    public final int patch;

    public TrafficRecord(int major, int minor, int patch, long timestamp, long durationMs, String label, String detail, int count, int flags) {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
        this.timestamp = timestamp;
        this.durationMs = durationMs;
        this.label = label;
        this.detail = detail;
        this.count = count;
        this.flags = flags;
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        int p = ParcelWriter.beginObjectHeader(out, 20293);
        ParcelWriter.writeFieldHeader(out, 1, 4);
        int majorValue = this.major;
        out.writeInt(majorValue);
        ParcelWriter.writeFieldHeader(out, 2, 4);
        int minorValue = this.minor;
        out.writeInt(minorValue);
        ParcelWriter.writeFieldHeader(out, 3, 4);
        int patchValue = this.patch;
        out.writeInt(patchValue);
        ParcelWriter.writeFieldHeader(out, 4, 8);
        long timestampValue = this.timestamp;
        out.writeLong(timestampValue);
        ParcelWriter.writeFieldHeader(out, 5, 8);
        long durationValue = this.durationMs;
        out.writeLong(durationValue);
        ParcelWriter.writeStringField(out, 6, this.label);
        ParcelWriter.writeStringField(out, 7, this.detail);
        ParcelWriter.writeFieldHeader(out, 8, 4);
        int countValue = this.count;
        out.writeInt(countValue);
        ParcelWriter.writeFieldHeader(out, 9, 4);
        int flagsValue = this.flags;
        out.writeInt(flagsValue);
        ParcelWriter.finishObjectHeader(out, p);
    }
}
