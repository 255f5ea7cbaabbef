package unnamed;

/** A fragment used in a way its state does not allow. */
public final class FragmentException extends IllegalStateException {
    public FragmentException(String message) {
        super(message);
    }
}
