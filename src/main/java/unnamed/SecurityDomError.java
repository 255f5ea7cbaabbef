/*
 * A credential exception fixed to the androidx security-error type string.
 */
package unnamed;

public final class SecurityDomError extends CredentialException {
    public SecurityDomError() {
        super("androidx.credentials.TYPE_SECURITY_ERROR");
    }
}
