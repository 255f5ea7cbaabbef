/*
 * Credential exception whose type string is always the abort-error type.
 */
package unnamed;

public final class CredentialAbortException extends CredentialException {
    public CredentialAbortException() {
        super("androidx.credentials.TYPE_ABORT_ERROR");
    }
}
