/*
 * Holds a list of credential options and rejects an empty list through ThrowHelper when it is
 * constructed.
 */
package unnamed;

import androidx.credentials.CredentialOption;

import java.util.List;

public final class CredentialRequest {
    public final List credentialOptions;

    public CredentialRequest(List credentialOptions) {
        this.credentialOptions = credentialOptions;
        if (credentialOptions.isEmpty()) {
            ThrowHelper.throwIllegalArgumentMessage("credentialOptions should not be empty");
            throw null;
        }
        // With a single option nothing more happens. With several, both loops walk the raw list
        // through a typed view, so an element that is not a CredentialOption fails here with a
        // ClassCastException.
        if (credentialOptions.size() > 1) {
            // Both passes only cast each element to Option
            if (!credentialOptions.isEmpty()) {
                for (CredentialOption option : (List<CredentialOption>) credentialOptions) {}
            }
            for (CredentialOption option : (List<CredentialOption>) this.credentialOptions) {}
        }
    }
}
