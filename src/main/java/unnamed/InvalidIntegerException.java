package unnamed;

/** A number read from input that does not fit the integer type asked for. */
public final class InvalidIntegerException extends NumberFormatException {
    public InvalidIntegerException(String message) {
        super(message);
    }
}
