/*
 * Credential error carrying the fixed TYPE_NOT_ALLOWED_ERROR type string.
 */
package unnamed;

public final class NotAllowedCredentialException extends CredentialException {
    public NotAllowedCredentialException() {
        super("androidx.credentials.TYPE_NOT_ALLOWED_ERROR");
    }
}
