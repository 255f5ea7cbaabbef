package unnamed;

import android.content.Context;

/** The passkey helper's credential source (kind 1): the context the provider lookups run in. */
public final class CredentialProvider {
    public final Context context;
    public final byte kind;

    public CredentialProvider(Context context, byte kind) {
        this.context = context;
        this.kind = kind;
    }
}
