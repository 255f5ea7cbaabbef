/*
 * A credential exception carrying the AndroidX network-error type string.
 */
package unnamed;

public final class NetworkDomError extends CredentialException {
    public NetworkDomError() {
        super("androidx.credentials.TYPE_NETWORK_ERROR");
    }
}
