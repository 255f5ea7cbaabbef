package unnamed;

/**
 * type holds the failure type string that subclasses pass in.
 */
public abstract class CredentialException {
    public final String type;

    public CredentialException(String str) {
        this.type = str;
    }
}
