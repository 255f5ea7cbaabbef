package unnamed;

/** A plain monitor object (kind 25: a model provider's lock). */
public final class SyncObject {
    public final byte kind;

    public SyncObject(byte kind) {
        this.kind = kind;
    }
}
