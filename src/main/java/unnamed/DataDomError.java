/*
 * Credential exception whose type string is the androidx credentials data-error type.
 */
package unnamed;

public final class DataDomError extends CredentialException {
    public DataDomError() {
        super("androidx.credentials.TYPE_DATA_ERROR");
    }
}
