package unnamed;

/**
 * The DOM errors that differ only in their type string; the tag picks which one.
 */
public final class TaggedDomError extends CredentialException {
    public final byte tag;

    public TaggedDomError(byte tag) {
        super(typeOf(tag));
        this.tag = tag;
    }

    private static String typeOf(byte tag) {
        switch (tag) {
            case 0:
                return "androidx.credentials.TYPE_CONSTRAINT_ERROR";
            case 2:
                return "androidx.credentials.TYPE_ENCODING_ERROR";
            case 7:
                return "androidx.credentials.TYPE_INVALID_STATE_ERROR";
            case 10:
                return "androidx.credentials.TYPE_NOT_READABLE_ERROR";
            default:
                return "androidx.credentials.TYPE_UNKNOWN_ERROR";
        }
    }
}
