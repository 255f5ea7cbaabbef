/*
 * DomError subclass that also keeps its type string in the public type field.
 */
package unnamed;

import androidx.credentials.exceptions.domerrors.DomError;

public abstract class CredentialException extends DomError {
    public final String type;

    public CredentialException(String str) {
        super(str);
        this.type = str;
    }
}
