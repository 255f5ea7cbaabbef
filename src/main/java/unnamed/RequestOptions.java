/*
 * Carries a sign-in request's WebAuthn request JSON and a supported flag across a Parcel, with
 * value equality over both fields. CREATOR reads it back, and writeToParcel writes the flag as
 * field 1 and the JSON as field 2.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;

import java.util.Arrays;

/**
 * Passkey options of a sign-in request given as WebAuthn request JSON.
 */
public final class RequestOptions extends AbstractSafeParcelable {
    public static final Parcelable.Creator<RequestOptions> CREATOR = new SignInOptionsCreator((byte) 3);

    public final String requestJson;
    public final boolean supported;

    public RequestOptions(String requestJson, boolean supported) {
        this.requestJson = requestJson;
        this.supported = supported;
    }

    @Override
    public final boolean equals(Object other) {
        if (!(other instanceof RequestOptions)) return false;
        RequestOptions it = (RequestOptions) other;
        // The JSON is compared null-safely, so two instances that both have a null requestJson and
        // the same flag are equal.
        return supported == it.supported && SharedHelpers.equalsNullSafe(requestJson, it.requestJson);
    }

    @Override
    public final int hashCode() {
        // Hashes the same two fields that equals compares. The flag is boxed, so equal objects get
        // equal hashes.
        return Arrays.hashCode(new Object[]{requestJson, supported});
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        // start, as returned by beginObject, must be handed to endObject so that both fields are
        // closed inside this one object.
        int start = ParcelWriter.beginObject(parcel, 20293);
        ParcelWriter.writeHeader(parcel, 1, 4);
        parcel.writeInt(supported ? 1 : 0);
        ParcelWriter.writeString(parcel, 2, requestJson);
        ParcelWriter.endObject(parcel, start);
    }
}
