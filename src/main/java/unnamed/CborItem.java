package unnamed;

/**
 * A decoded CBOR data item. Items order first by major type, then within their own type.
 */
public abstract class CborItem implements Comparable {
    /** The CBOR major type (the top three bits) of an initial byte. */
    public static int headerOf(byte initialByte) {
        return (initialByte >> 5) & 7;
    }

    public abstract int majorType();

    /** Nesting depth: 1 for a simple item, one more than its deepest child for a container. */
    public abstract int getDepth();
}
