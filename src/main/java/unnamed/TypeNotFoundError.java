/*
 * Credential exception that passes the fixed androidx.credentials TYPE_NOT_FOUND_ERROR string to
 * its parent.
 */
package unnamed;

public final class TypeNotFoundError extends CredentialException {
    public TypeNotFoundError() {
        super("androidx.credentials.TYPE_NOT_FOUND_ERROR");
    }
}
