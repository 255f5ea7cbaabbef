/*
 * Credential exception that reports an unsupported type using the androidx type-not-supported
 * error string.
 */
package unnamed;

public final class CredentialTypeNotSupportedException extends CredentialException {
    public CredentialTypeNotSupportedException() {
        super("androidx.credentials.TYPE_NOT_SUPPORTED_ERROR");
    }
}
