/*
 * Credential exception whose type string is the timeout DOM error.
 */
package unnamed;

public final class TimeoutDomError extends CredentialException {
    public TimeoutDomError() {
        super("androidx.credentials.TYPE_TIMEOUT_ERROR");
    }
}
