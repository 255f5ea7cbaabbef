/*
 * A checked exception that carries only a message string, with no cause.
 */
package unnamed;

public final class CborException extends Exception {
    public CborException(String message) {
        super(message);
    }
}
