package unnamed;

/**
 * A capabilities (kind 0) or link-properties (kind 1) callback kept for a network the request
 * does not own yet (API below 26).
 */
public final class DeferredCallback {
    public final Object payload;
    public final byte kind;

    public DeferredCallback(Object payload, byte kind) {
        this.payload = payload;
        this.kind = kind;
    }
}
