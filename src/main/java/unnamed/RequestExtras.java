package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;

import java.util.Arrays;

/**
 * Passkey options of a sign-in request: whether passkeys are offered, with challenge and relying
 * party id.
 */
public final class RequestExtras extends AbstractSafeParcelable {
    /**
     * Rebuilds instances from a parcel; the field ids it reads must match those written below.
     */
    public static final Parcelable.Creator<RequestExtras> CREATOR = new SignInOptionsCreator((byte) 2);

    public final boolean supported;
    public final String challenge;
    public final String rpId;

    public RequestExtras(boolean supported, String challenge, String rpId) {
        this.supported = supported;
        this.challenge = challenge;
        this.rpId = rpId;
    }

    @Override
    public final boolean equals(Object other) {
        // Compares all three fields, with null-safe string checks; hashCode uses the same three,
        // so equal objects hash alike.
        if (!(other instanceof RequestExtras)) return false;
        RequestExtras it = (RequestExtras) other;
        return supported == it.supported && SharedHelpers.equalsNullSafe(challenge, it.challenge)
                && SharedHelpers.equalsNullSafe(rpId, it.rpId);
    }

    @Override
    public final int hashCode() {
        return Arrays.hashCode(new Object[]{supported, challenge, rpId});
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        // The start value returned here must be handed to endObject, which closes the object after
        // the fields.
        int start = ParcelWriter.beginObject(parcel, 20293);
        // Field 1 is written by hand: a header with id 1 and size 4, then the boolean as int 1 or
        // 0.
        ParcelWriter.writeHeader(parcel, 1, 4);
        parcel.writeInt(supported ? 1 : 0);
        // Fields 2 and 3 carry the challenge and the relying party id.
        ParcelWriter.writeString(parcel, 2, challenge);
        ParcelWriter.writeString(parcel, 3, rpId);
        ParcelWriter.endObject(parcel, start);
    }
}
