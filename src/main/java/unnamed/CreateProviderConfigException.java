/*
 * Credential-creation failure reported under a fixed provider-configuration type string, with the
 * caller's message.
 */
package unnamed;

public final class CreateProviderConfigException extends androidx.credentials.exceptions.CreateCredentialException {
    public CreateProviderConfigException(CharSequence charSequence) {
        super("androidx.credentials.TYPE_CREATE_CREDENTIAL_PROVIDER_CONFIGURATION_EXCEPTION", charSequence);
    }
}
